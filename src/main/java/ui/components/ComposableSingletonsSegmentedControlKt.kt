package ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSegmentedControlKt {
    /**
     * Empty composable content that emits nothing when invoked.
     */
    val `lambda$-1805325339`: @Composable () -> Unit = {}
}
