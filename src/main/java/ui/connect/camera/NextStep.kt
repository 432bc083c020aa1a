/*
 * Each entry is a single shared instance, so setting value changes it for every holder.
 */
package ui.connect.camera

// Where a camera screen asks to go next; value carries the area id for AREA_SETTINGS.
enum class NextStep(var value: Any? = null) {
    DONE,
    AREAS,
    CAMERA_FIRMWARE_UPDATE,
    AREA_SETTINGS,
    CAMERA_SETTINGS,
    ALARM_SETTINGS,
    ALARM_SETTINGS_OVERSCAN,
    CAMERA_FEED,
}
