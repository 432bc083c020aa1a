/*
 * A process-wide landscape flag in a singleton state flow, plus the options used to open windows,
 * with a fixed landscape preset.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Orientation of the main window; Main.kt swaps the window size when it changes.
 */
object WindowState {
    /**
     * Starts in portrait; it is exposed read-only through isLandscape.
     */
    private val landscape = MutableStateFlow(false)

    fun isLandscape(): StateFlow<Boolean> = landscape

    fun setLandscape(value: Boolean) {
        landscape.value = value
    }
}

data class WindowOptions(
    val width: Int,
    val height: Int,
    val title: String,
    val resizable: Boolean = true,
) {
    companion object {
        val LANDSCAPE = WindowOptions(width = 1000, height = 550, title = "BXTApp")
    }
}
