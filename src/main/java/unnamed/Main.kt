/*
 * Starts the desktop app: it sets up dependency injection and, in debug builds, logging, then
 * opens one centered window that shows App with the first command-line argument as a deep link.
 * The window size follows an orientation flow from WindowState, switching between 550×1000 and
 * 1000×550 dp.
 */
package unnamed

import androidx.compose.animation.core.ExperimentalTransitionApi
import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.arcure.bxt5.config.client.BuildKonfig
import di.setupKoin
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

@OptIn(ExperimentalTransitionApi::class)
fun main(args: Array<String>) {
    // This runs outside the composable application block, so it happens once per process and not
    // on each recomposition.
    setupKoin()
    if (BuildKonfig.IS_DEBUG) {
        Napier.base(DebugAntilog())
    }
    System.setProperty("apple.awt.application.name", "BXTApp")
    // Only the first argument is used, and any further arguments are ignored.
    val deepLink = if (args.isNotEmpty()) args[0] else ""
    // With exitProcessOnExit false, application returns once the last window closes instead of
    // stopping the JVM.
    application(
        exitProcessOnExit = false
    ) {
        // Each new value from the orientation flow recomposes this block and restarts the effect
        // below.
        val isLandscape by WindowState.isLandscape().collectAsState()
        val state = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            width = 550.dp,
            height = 1000.dp,
        )
        // Swap the window dimensions to follow the orientation, only when it changes, so a
        // size the user picks stays
        LaunchedEffect(isLandscape) {
            if (isLandscape) {
                state.size = state.size.copy(
                    width = 1000.dp,
                    height = 550.dp
                )
            } else {
                state.size = state.size.copy(
                    width = 550.dp,
                    height = 1000.dp
                )
            }
        }
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "BXTApp"
        ) {
            App(deepLink)
        }
    }
}

@OptIn(ExperimentalTransitionApi::class)
@Preview
@Composable
fun AppDesktopPreview() {
    App()
}
