/*
 * Button outcomes the OSD screen branches on after a press.
 */
package ui.connect.osd

/**
 * What the OSD screen does after one of its buttons was pressed.
 */
enum class ContinueActions {
    PICK_RESOURCE,
    REQUEST_CONFIGURATION,
    PICK_VIDEOS
}
