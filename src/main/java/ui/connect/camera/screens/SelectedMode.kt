/*
 * Alarm tab indices and their parsing.
 */
package ui.connect.camera.screens

// Alarm tab; value is its index in the segmented control and in the zoom route.
enum class SelectedMode(val value: Int) {
    INPUT(0),
    OUTPUT(1);

    companion object {
        /**
         * Example: "1" gives OUTPUT, while null or "2" gives INPUT.
         */
        fun fromValue(value: String?): SelectedMode = entries.firstOrNull { it.value.toString() == value } ?: INPUT
    }
}
