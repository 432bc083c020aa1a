/*
 * Desktop versions of the platform checks, plus a helper that shows a composable in a separate
 * window. Wi-Fi provisioning is reported unavailable and multiple windows available. The platform
 * name is the JVM's os.name property.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

/**
 * The desktop target never offers Wi-Fi provisioning.
 */
fun isCompatibleWithWifiProvisioning(): Boolean {
    return false
}

fun platformName(): String {
    return System.getProperty("os.name")
}

/**
 * Always true here, so callers may open extra windows.
 */
fun isMultiWindowCapable(): Boolean {
    return true
}

/**
 * The window is sized in dp from WindowOptions and centred on screen, and its title and
 * resizability also come from options.
 */
@Composable
fun OpenComposableInNewWindow(
    onCloseRequest: () -> Unit,
    options: WindowOptions,
    composable: @Composable () -> Unit,
) {
    // Remembered without keys, so later changes to options do not resize an open window.
    val state = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        width = options.width.dp,
        height = options.height.dp,
    )
    // Closing only calls onCloseRequest; the window stays until the caller stops composing it.
    Window(
        onCloseRequest = onCloseRequest,
        state = state,
        title = options.title,
        resizable = options.resizable,
    ) {
        composable()
    }
}
