/*
 * UI helpers: a click modifier without ripple, a main-thread launcher, a logging coroutine
 * launcher, and desktop orientation toggles backed by WindowState.
 */
package utils

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import unnamed.WindowState

fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

fun runOnMainThread(block: () -> Unit) {
    // block runs on the main dispatcher after this call has returned, not inline.
    MainScope().launch { block() }
}

// Launches block, logging instead of rethrowing what it throws
fun CoroutineScope.safeLaunch(block: suspend CoroutineScope.() -> Unit): Job =
    launch(CoroutineExceptionHandler { _, e -> Napier.e(e.message.toString()) }, block = block)

// Desktop: rotating swaps the main window between portrait and landscape
fun rotateScreen() {
    // Flips the current value, so two calls in a row return to the first orientation.
    WindowState.setLandscape(!WindowState.isLandscape().value)
}

fun resetOrientation() {
    WindowState.setLandscape(false)
}
