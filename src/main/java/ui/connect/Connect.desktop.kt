/*
 * Desktop version of joining the network from a scanned QR code. Instead of joining by itself, it
 * shows a dialog with an image for the running OS that asks the user to switch networks.
 * Meanwhile, ScanViewModel's network check reports success as soon as the machine is on the right
 * network. Every path ends in onDone with a WifiResult carrying the QR code, and KeepScreenOn does
 * nothing here.
 */
package ui.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.dialog_network_confirmation_confirm
import garsarel.composeapp.generated.resources.dialog_network_confirmation_content
import garsarel.composeapp.generated.resources.dialog_network_confirmation_title
import garsarel.composeapp.generated.resources.linux
import garsarel.composeapp.generated.resources.mac
import garsarel.composeapp.generated.resources.windows
import models.WifiResult
import models.WifiResultState
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.Dialog
import ui.scan.ScanViewModel

@Composable
fun ConnectWifiViaQRCode(qrCode: String, onDone: (WifiResult) -> Unit) {
    val viewModel = koinViewModel<ScanViewModel>()
    // The constant key starts the collection once when this enters composition. Recomposition
    // doesn't restart it, and leaving composition cancels it.
    LaunchedEffect(true) {
        // Finish as soon as the machine is on the network from the QR code
        viewModel.testIfCorrectNetwork().collect { isCorrectNetwork ->
            if (isCorrectNetwork) {
                // Emissions of false are ignored, so the dialog stays up until the network matches
                // or the user acts.
                onDone(WifiResult(WifiResultState.SUCCESS, qrCode))
            }
        }
    }

    // The checks ignore case, so "Mac OS X" sets macOS and "Windows 11" sets windows.
    val windows = System.getProperty("os.name").contains("Windows", true)
    val macOS = System.getProperty("os.name").contains("Mac", true)
    val linux = System.getProperty("os.name").contains("Linux", true)
    // The first match wins. Any OS that matches none of the three names falls back to the Windows
    // image.
    val image = when{
        windows -> Res.drawable.windows
        macOS -> Res.drawable.mac
        linux -> Res.drawable.linux
        else -> Res.drawable.windows
    }

    // Dismiss reports ERROR and the close icon reports NONE. Confirm reports SUCCESS without waiting
    // for the network check above.
    Dialog(
        title = stringResource(Res.string.dialog_network_confirmation_title),
        content = stringResource(Res.string.dialog_network_confirmation_content),
        confirmText = stringResource(Res.string.dialog_network_confirmation_confirm),
        image = image,
        onDismiss = {
            onDone(WifiResult(WifiResultState.ERROR, qrCode))
        },
        onConfirm = {
            onDone(WifiResult(WifiResultState.SUCCESS, qrCode))
        },
        onClose = {
            onDone(WifiResult(WifiResultState.NONE, qrCode))
        }
    )
}

/**
 * This is empty on desktop, so nothing here keeps the display awake.
 */
@Composable
fun KeepScreenOn() {
}
