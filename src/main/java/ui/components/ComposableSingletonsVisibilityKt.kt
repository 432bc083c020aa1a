package ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsVisibilityKt {
    /**
     * Empty composable content that emits nothing when invoked.
     */
    val `lambda$1217505832`: @Composable () -> Unit = {}
}
