package ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsButtonKt {
    /**
     * Empty composable content that emits nothing when invoked.
     */
    val `lambda$-1838972410`: @Composable () -> Unit = {}
}
