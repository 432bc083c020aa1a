/*
 * Shows an alert dialog with a spinner in the confirm slot while cameras are configured; its empty
 * dismiss handler ignores outside taps and back presses, so callers remove it by no longer
 * composing it.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import unnamed.dialogBackground

@Composable
fun ConfiguringDialog() {
    AlertDialog(
        containerColor = dialogBackground,
        onDismissRequest = { },
        confirmButton = { AdwSpinner(modifier = Modifier.fillMaxWidth())},
        title = { Text(text = "Configuring Cameras")},
        text = { Text(text = "Please wait before interacting with the app")},
    )
}
