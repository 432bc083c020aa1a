/*
 * Shows snackbars queued on the given SnackbarHostState with the stock Material3 Snackbar, and
 * tags the host "snackbarHost" so tests can find it.
 */
package ui.components

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun BxtSnackbarHost(hostState: SnackbarHostState) {

    androidx.compose.material3.SnackbarHost(hostState = hostState, modifier = Modifier.testTag("snackbarHost"),
        snackbar = { Snackbar(it) })

}
