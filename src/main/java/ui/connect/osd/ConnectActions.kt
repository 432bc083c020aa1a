/*
 * Builds the OSD connection screen. Three action buttons set a pending action, and the screen
 * reacts to it during composition by opening a folder picker, fetching the video list or expanding
 * a bottom sheet. The sheet shows either the list of upload types or a checklist of videos, chosen
 * from that same pending action. Picking an upload type stores it, hides the sheet and opens a
 * file picker whose result goes to the view model with that type. Confirmed videos are held until
 * a folder picker returns a destination, then passed to the view model and cleared.
 */
package ui.connect.osd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mohamedrejeb.calf.io.KmpFile
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.close
import garsarel.composeapp.generated.resources.connect_button_upload_again
import garsarel.composeapp.generated.resources.download_selected_file_button
import garsarel.composeapp.generated.resources.download_title
import garsarel.composeapp.generated.resources.get_tablet_configuration
import garsarel.composeapp.generated.resources.pick_resources
import garsarel.composeapp.generated.resources.select_all_files_button
import garsarel.composeapp.generated.resources.select_tablet_video
import garsarel.composeapp.generated.resources.update_title
import data.models.Downloadable
import data.models.UpdateTypes
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ui.components.BottomSheet
import ui.components.Button
import ui.components.ListWithFixedAction
import ui.components.OutlinedButton
import ui.connect.IConnectViewModel
import ui.connect.components.ConnectScaffold
import utils.safeLaunch
import utils.runOnMainThread
import utils.shouldShowFilePicker

/**
 * Owns the three pieces of state the flows share: the chosen upload type, the pending action and
 * the selection waiting for a folder. It also owns the sheet state that both the action branch and
 * back navigation drive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OSDScreen(
    viewModel: IConnectViewModel,
    updateAnotherDevice: () -> Unit,
) {
    // Read by the file launcher's onResult, so it must hold the chosen type before that launcher
    // opens. Until a type is picked it stays UPDATE_TABLET.
    val updateType = remember {
        mutableStateOf(UpdateTypes.UPDATE_TABLET)
    }

    val scope = rememberCoroutineScope()
    // With neverEqualPolicy, every assignment counts as a change. Tapping the same action twice,
    // such as PICK_VIDEOS, therefore recomposes and reruns its branch even though the value is
    // equal. Null means no pending action.
    val continueActions = remember { mutableStateOf<ContinueActions?>(null, neverEqualPolicy()) }
    // The sheet starts hidden, and with skipHiddenState false it can return to hidden. onGoBack
    // relies on isVisible to choose between hiding it and leaving.
    val scaffoldState = rememberBottomSheetScaffoldState(
        bottomSheetState =
        rememberStandardBottomSheetState(
            initialValue = SheetValue.Hidden,
            skipHiddenState = false,
        )
    )

    // This runs during composition, not in an effect. The value is reset once the folder picker
    // closes or the video selection is confirmed, so a later recomposition of this scope does not
    // apply the branch again.
    continueActions.value.let { action ->
        when (action) {
            // The trigger stays composed only while the value is REQUEST_CONFIGURATION, because
            // its onClose clears the value and the next pass drops it. The folder goes to
            // requestDownloadConfiguration, or null when no picker is shown.
            ContinueActions.REQUEST_CONFIGURATION -> FolderPickerTrigger(onClose = { continueActions.value = null }) {
                viewModel.requestDownloadConfiguration(it)
            }

            ContinueActions.PICK_VIDEOS -> {
                // Starts loading the list the sheet reads through videoFiles. While that list is
                // null, the sheet shows a spinner.
                viewModel.fetchVideoListToDownloads()
                scope.safeLaunch { scaffoldState.bottomSheetState.expand() }
            }

            // Only expands the sheet. Its content, the upload type buttons, is chosen further down
            // from the same value.
            ContinueActions.PICK_RESOURCE -> scope.safeLaunch { scaffoldState.bottomSheetState.expand() }

            else -> {}
        }
    }

    // Accepts one file of the two listed MIME types. An empty result, such as a cancel, is
    // ignored; otherwise the first file goes to the view model with whatever type updateType holds
    // at that moment.
    val fileLauncher = rememberFilePickerLauncher(
        type = FilePickerFileType.Custom(listOf("application/octet-stream", "application/zip")),
        selectionMode = FilePickerSelectionMode.Single,
        onResult = { files ->
            files.firstOrNull()?.let { file ->
                viewModel.setFilepathToUpload(file, updateType.value)
            }
        }
    )

    // Null until the view model has a list, in which case FilesToDownloadPicker shows a progress
    // indicator.
    val files by viewModel.videoFiles.collectAsStateWithLifecycle()

    // Stays empty until the sheet confirms a selection. Once it holds files, the composition below
    // asks for a destination folder before the videos are requested, and empties it again.
    val downloadFiles = remember {
        mutableStateOf<List<Downloadable>>(listOf())
    }

    // Because onClose empties the list, the trigger leaves the composition after one pick. A
    // cancelled pick drops the selection without requesting any videos.
    if (downloadFiles.value.isNotEmpty()) {
        FolderPickerTrigger(onClose = { downloadFiles.value = listOf() }) {
            viewModel.requestVideos(it, downloadFiles.value)
        }
    }

    ConnectScaffold(
        onGoBack = {
            if (scaffoldState.bottomSheetState.isVisible) {
                // Back first closes an open sheet. Only when no sheet is visible does it leave
                // through updateAnotherDevice.
                scope.safeLaunch { scaffoldState.bottomSheetState.hide() }
            } else {
                updateAnotherDevice()
            }
        },
        title = "OSD",
        false,
        null
    ) {

        BottomSheet(
            scaffoldState = scaffoldState,
            sheetContent = {

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Reads the same pending action as the branch above, so the sheet shows what
                    // was just requested. When the value is null, the sheet has no content.
                    when (continueActions.value) {
                        ContinueActions.PICK_VIDEOS -> {
                            // The picker keeps its selection in its own remember. That state is
                            // dropped once the value leaves PICK_VIDEOS, so each opening starts
                            // with nothing checked.
                            FilesToDownloadPicker(
                                files = files,
                                onFilesSelected = {
                                    scope.launch {
                                        scaffoldState.bottomSheetState.hide()
                                        // Set once the sheet is hidden, with the action consumed,
                                        // so the folder is asked next and the sheet stays closed.
                                        continueActions.value = null
                                        // An empty list, as sent by the close button, skips the
                                        // folder step and just closes the sheet.
                                        downloadFiles.value = it
                                    }
                                }
                            )
                        }
                        ContinueActions.PICK_RESOURCE -> {
                            ResourcesToUpload {
                                // The type must be stored before the picker opens, because
                                // fileLauncher's onResult reads updateType.value. The sheet hide
                                // runs asynchronously; the picker opens once the click has been
                                // handled, as opened inside it, its modal dialog crashes the
                                // click's own coroutines.
                                updateType.value = it
                                scope.launch { scaffoldState.bottomSheetState.hide() }
                                runOnMainThread { fileLauncher.launch() }
                            }
                        }
                        else -> {}
                    }
                }

            },
            content = { paddingValues ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(paddingValues)
                ) {
                    // Only records the chosen action. Everything it triggers happens in the
                    // composition-time branch at the top of this function.
                    OSDActions(
                        continueActions = { continueActions.value = it },
                        updateAnotherDevice = updateAnotherDevice
                    )
                }
            }
        )
    }
}


/**
 * Lays out the three action buttons at the top and the update-another-device button at the bottom.
 * Each action button only reports its ContinueActions value; OSDScreen decides what that value
 * does.
 */
@Composable
fun OSDActions(
    continueActions: (ContinueActions) -> Unit,
    updateAnotherDevice: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(
            text = stringResource(Res.string.pick_resources),
            modifier = Modifier.fillMaxWidth()
                .testTag("uploadTypeChooser"),
            onClick = {
                continueActions(ContinueActions.PICK_RESOURCE)
            }
        )

        Spacer(Modifier.padding(16.dp))

        Button(
            text = stringResource(Res.string.get_tablet_configuration),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("getTabletConfigurationButton"),
            onClick = {
                continueActions(ContinueActions.REQUEST_CONFIGURATION)
            }
        )

        Spacer(Modifier.padding(16.dp))

        Button(
            text = stringResource(Res.string.select_tablet_video),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("selectVideosButton"),
            onClick = {
                continueActions(ContinueActions.PICK_VIDEOS)
            }
        )
        // Takes all the leftover height, which pushes the outlined button to the bottom of the
        // column.
        Spacer(Modifier.weight(1f))
        OutlinedButton(
            text = stringResource(Res.string.connect_button_upload_again),
            modifier = Modifier.fillMaxWidth()
                .testTag("updateAnotherDeviceButton")
                .padding(bottom = 16.dp),
            onClick = { updateAnotherDevice() }
        )
    }
}


/**
 * When composed, opens a single-folder picker, or, where shouldShowFilePicker is false, calls
 * onDone with null and then onClose straight away during composition. SideEffect holds the launch
 * until the composition has been applied. Callers keep the trigger composed only until onClose
 * clears their state.
 */
@Composable
private fun FolderPickerTrigger(onClose: () -> Unit, onDone: (KmpFile?) -> Unit) {
    // onDone only fires when the picker returns at least one entry. A cancelled pick never calls
    // it; onClose follows either way.
    val folderPicker = rememberFilePickerLauncher(
        type = FilePickerFileType.Folder,
        selectionMode = FilePickerSelectionMode.Single,
        onResult = { files ->
            files.firstOrNull()?.let { file ->
                onDone(file)
            }
            onClose()
        }
    )
    if (shouldShowFilePicker()) {
        SideEffect {
            folderPicker.launch()
        }
    } else {
        onDone(null)
        onClose()
    }
}

/**
 * Shows a title and one outlined button per UpdateTypes entry, in declaration order. Tapping a
 * button passes its entry to onTypeSelected and touches no other state. Test tags are built from
 * each entry's value.
 */
@Composable
fun ResourcesToUpload(onTypeSelected: (UpdateTypes) -> Unit) {
    Text(
        text = stringResource(Res.string.update_title),
        modifier = Modifier.testTag("pick_resource_title")
    )
    Spacer(modifier = Modifier.height(16.dp))
    UpdateTypes.entries.forEach {
        OutlinedButton(
            text = stringResource(it.toStringRes()),
            modifier = Modifier
                .testTag("pick_resource_${it.value}")
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            onClick = {
                onTypeSelected(it)
            }
        )
    }
}

/**
 * Lets the user check videos from files and confirm them. The selection lives only here and is
 * handed to onFilesSelected when the bottom button is tapped. That is either the checked list or,
 * with nothing checked, an empty list from the close button. A null files shows a progress
 * indicator instead of the list.
 */
@Composable
private fun FilesToDownloadPicker(
    files: List<Downloadable>? = null,
    onFilesSelected: (List<Downloadable>) -> Unit = {}
) {
    val downloadFiles = remember {
        mutableStateOf<List<Downloadable>>(listOf())
    }
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(Res.string.download_title),
            modifier = Modifier.testTag("pick_video_title")
        )
        Spacer(modifier = Modifier.height(16.dp))
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Button(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(this.maxWidth * 0.5f)
                    .testTag("select_all_files"),
                onClick = {
                    files?.forEach {
                        // Copies and reassigns the list once per file. The selection becomes the
                        // earlier picks followed by the unpicked files in list order: with [B]
                        // picked and files [A, B, C], the result is [B, A, C].
                        val newFiles = downloadFiles.value.toMutableList()
                        if (!newFiles.contains(it)) {
                            newFiles.add(it)
                        }
                        downloadFiles.value = newFiles
                    }
                },
                text = stringResource(Res.string.select_all_files_button)
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        ListWithFixedAction(
            action = {
                if (downloadFiles.value.isNotEmpty()) {
                    Button(
                        text = stringResource(Res.string.download_selected_file_button),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("validate_files_selections"),
                        onClick = {
                            onFilesSelected(downloadFiles.value)
                        }
                    )
                } else {
                    Button(
                        text = stringResource(Res.string.close),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("close_files_selections"),
                        onClick = { onFilesSelected(downloadFiles.value) }
                    )
                }
            },
            content = {
                files?.let { files ->
                    LazyColumn {
                        items(files) { file ->
                            CheckboxableFileItem(
                                title = file.name,
                                isSelected = downloadFiles.value.contains(file),
                                onClick = {
                                    val newFiles = downloadFiles.value.toMutableList()
                                    if (newFiles.contains(file)) {
                                        // Toggles the file: a checked one is removed and an
                                        // unchecked one appended. A new list is then assigned so
                                        // the state change is observed.
                                        newFiles.remove(file)
                                    } else {
                                        newFiles.add(file)
                                    }
                                    downloadFiles.value = newFiles
                                },
                                content = { FileRowContent(file, downloadFiles).invoke() }
                            )
                        }
                    }
                } ?: run {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        )
    }
}
