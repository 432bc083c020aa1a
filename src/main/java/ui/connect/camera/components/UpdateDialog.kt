/*
 * Shows a dialog that offers an update and then reports its progress, with the whole state carried
 * by the single progress value. At zero nothing has started, so the dialog shows the offer text
 * with Cancel and Update buttons. Update opens a single-file picker, and the chosen file goes to
 * onConfirm. A negative value shows an indeterminate install indicator, and a positive one shows a
 * determinate update bar. The caller owns progress and must change it after onConfirm for the
 * dialog to move past the offer.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mohamedrejeb.calf.io.KmpFile
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.install_progress
import garsarel.composeapp.generated.resources.install_progress_content
import garsarel.composeapp.generated.resources.update
import garsarel.composeapp.generated.resources.update_available
import garsarel.composeapp.generated.resources.update_available_content
import garsarel.composeapp.generated.resources.update_progress
import garsarel.composeapp.generated.resources.update_progress_content

import org.jetbrains.compose.resources.stringResource

import ui.components.Button
import ui.components.OutlinedButton

import unnamed.dialogBackground
import unnamed.green900
import utils.runOnMainThread

@Composable
fun UpdateDialog(
    progress: Float = 0f,
    onConfirm: (KmpFile) -> Unit,
    onCancel: () -> Unit
) {
    // The picker allows only one file, filtered to the generic binary MIME type. If it returns no
    // file, firstOrNull yields null and onConfirm is not called, so the dialog stays in its zero
    // state with the buttons still shown.
    val otaFilePickerLauncher = rememberFilePickerLauncher(
        type = FilePickerFileType.Custom(listOf("application/octet-stream")),
        selectionMode = FilePickerSelectionMode.Single,
    ) { files ->
        files.firstOrNull()?.also(onConfirm)
    }

    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            // Buttons are only shown before an update or install has started
            if (progress == 0f) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons take weight 1f, so they split the row's width equally on either
                    // side of the spacer.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        content = { Text(stringResource(Res.string.cancel), maxLines = 1) }
                    )
                    Spacer(Modifier.padding(8.dp))
                    Button(
                        // Opened once the click has been handled: opened inside it, the picker's
                        // modal dialog crashes the click's own coroutines.
                        onClick = { runOnMainThread { otaFilePickerLauncher.launch() } },
                        modifier = Modifier.weight(1f),
                        content = { Text(stringResource(Res.string.update), maxLines = 1) }
                    )
                }
            }
        },
        title = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The sign of progress picks the title: for example, -1f gives the install title,
                // 0.4f the update title, and exactly 0f the update-available title.
                when {
                    progress < 0f -> Text(stringResource(Res.string.install_progress))
                    progress > 0f -> Text(stringResource(Res.string.update_progress))
                    else -> Text(stringResource(Res.string.update_available))
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                when {
                    progress < 0f -> {
                        // No progress argument is passed, so the bar animates indefinitely rather
                        // than showing a fraction.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = green900)
                        Spacer(Modifier.height(16.dp))
                        Text(stringResource(Res.string.install_progress_content), textAlign = TextAlign.Center)
                    }
                    // Here the text sits above the bar, while the install branch puts the
                    // indicator first.
                    progress > 0f -> {
                        Text(stringResource(Res.string.update_progress_content), textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        // The bar fills to progress as a fraction of its width, so 0.25f fills a
                        // quarter.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = green900
                        )
                    }
                    else -> Text(stringResource(Res.string.update_available_content), textAlign = TextAlign.Center)
                }
            }
        },
        containerColor = dialogBackground,
    )
}
