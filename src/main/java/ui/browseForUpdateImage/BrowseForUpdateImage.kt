/*
 * Lets the user pick a firmware update image from a list and a folder to download it into.
 * BrowseForUpdateImageRoute gets its view model from Koin and asks it once for the available
 * images. It then turns the view model's state into an error dialog, a blocking progress dialog
 * and the stateless BrowseForUpdateImageScreen. The screen shows a type selector and then a
 * loading, empty or list view, and passes a tapped image plus the chosen folder back to the view
 * model. The tapped image waits in local state until the folder picker's callback reads it, so it
 * has to be stored before the picker launches.
 */
package ui.browseForUpdateImage

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mohamedrejeb.calf.io.KmpFile
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.firmware_update_download_back
import garsarel.composeapp.generated.resources.firmware_update_download_empty
import garsarel.composeapp.generated.resources.firmware_update_download_in_progress
import garsarel.composeapp.generated.resources.firmware_update_download_title
import data.models.update.AvailableImageBin
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.Button
import ui.components.FullScreenLoading
import ui.components.SegmentedControl
import unnamed.dialogBackground
import unnamed.green900
import utils.runOnMainThread

@Composable
fun BrowseForUpdateImageRoute(
    onDone: () -> Unit
) {
    val viewModel = koinViewModel<BrowseForUpdateImageViewModel>()
    // State is read here as Compose state, and the error dialog's OK button also writes it
    // directly through viewModel.state.value.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The key is a constant, so the fetch runs once when the route enters composition, not on
    // every recomposition.
    LaunchedEffect(true) {
        viewModel.getAvailableImages()
    }
    // Dismiss requests are ignored, so only OK closes this dialog. OK copies the state with an
    // empty error, and that makes this condition false.
    if (state.error.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.state.value = viewModel.state.value.copy(error = "")
                    },
                    text = "OK",
                )
            },
            title = { Text("Error") },
            text = { Text("Something went wrong.") },
            containerColor = dialogBackground
        )
    }
    // With no confirm button and dismiss ignored, the dialog stays until the view model sets
    // isDownloading back to false.
    if (state.isDownloading) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Downloading") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        stringResource(Res.string.firmware_update_download_in_progress),
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(16.dp))
                    // Progress is a fraction of the full bar, so 0.25 fills a quarter of the
                    // width. The lambda reads state.progress each time the indicator draws.
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = green900,
                    )
                }
            },
            containerColor = dialogBackground
        )
    }
    // Method references forward the screen's events to the view model, so the screen itself holds
    // no view-model state.
    BrowseForUpdateImageScreen(
        isLoading = state.isLoading,
        selectedMode = state.selectedImageType,
        list = state.availableImages,
        goBack = onDone,
        changeMode = viewModel::changeMode,
        onDownloadTriggered = viewModel::downloadImage
    )
}

/**
 * Every parameter has a default, so the screen can be called with no arguments and shows an empty
 * camera-mode list.
 */
@Composable
fun BrowseForUpdateImageScreen(
    isLoading: Boolean = false,
    selectedMode: BrowseUpdateImageType = BrowseUpdateImageType.CAMERA,

    list: List<AvailableImageBin> = emptyList(),

    goBack: () -> Unit = {},
    changeMode: (BrowseUpdateImageType) -> Unit = {},

    onDownloadTriggered: (AvailableImageBin, KmpFile) -> Unit = { _, _ -> }
) {
    // This is the image waiting for a destination folder, kept across the trip out to the picker
    // and back; null means nothing is waiting.
    var pickedFile: AvailableImageBin? by remember { mutableStateOf(null) }

    // Each enum name is turned into a label, so CAMERA becomes "Camera". The labels keep the order
    // of entries, so a segment index maps back to the same constant.
    val imageTypeLabels = BrowseUpdateImageType.entries.map { type ->
        type.name.lowercase().replaceFirstChar { it.uppercase() }
    }

    // The picker returns at most one folder. The inner let returns null when no image is waiting,
    // so the also block runs only after a download was triggered. If the user cancels, pickedFile
    // stays set until the next tap replaces it.
    val launcher = rememberFilePickerLauncher(
        type = FilePickerFileType.Folder,
        selectionMode = FilePickerSelectionMode.Single
    ) { files ->
        files.firstOrNull()?.let { folder ->
            pickedFile?.let { img ->
                onDownloadTriggered(img, folder)
            }
        }?.also {
            pickedFile = null
        }
    }

    // Entries are listed in ordinal order, so this index equals selectedMode.ordinal, and that is
    // what the tap handler below compares against.
    val selectedIndex = BrowseUpdateImageType.entries.indexOf(selectedMode)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(stringResource(Res.string.firmware_update_download_title))
        Spacer(Modifier.height(16.dp))

        // Tapping the segment that is already selected is ignored, so the current list is not
        // reloaded for no change.
        SegmentedControl(
            options = imageTypeLabels,
            selectedValue = selectedIndex,
        ) { index ->
            if (index != selectedMode.ordinal) {
                changeMode(BrowseUpdateImageType.entries[index])
            }
        }
        Spacer(Modifier.height(16.dp))

        // Only isLoading is the animation key. Moving between the empty and list views while
        // loading stays false just recomposes, with no transition.
        AnimatedContent(isLoading) { loading ->
            if (loading) {
                FullScreenLoading()
            } else if (list.isEmpty()) {
                // The empty state gives a way out through goBack, which the route wires to onDone.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(stringResource(Res.string.firmware_update_download_empty))
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { goBack() },
                        text = stringResource(Res.string.firmware_update_download_back),
                    )
                }
            } else {
                LazyColumn {
                    // No item key is given, so rows are tracked by their position in the list.
                    items(list) { image ->
                        Row(
                            modifier = Modifier
                                .clickable {
                                    // Must be set before launching, because the picker callback
                                    // reads this to know which image to download into the chosen
                                    // folder. The picker opens once the click has been handled:
                                    // opened inside it, its modal dialog crashes the click's own
                                    // coroutines.
                                    pickedFile = image
                                    runOnMainThread { launcher.launch() }
                                }
                                .fillMaxWidth()
                                .padding(
                                    vertical = 16.dp,
                                    horizontal = 16.dp,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A weight of 1 gives the name all the width the chevron leaves free,
                            // which keeps the chevron at the end of the row.
                            Text(
                                text = image.name,
                                modifier = Modifier.weight(1f),
                            )
                            Icon(
                                imageVector = Icons.Default.ChevronRight,
                                contentDescription = "Open",
                            )
                        }
                    }
                }
            }
        }
    }
}
