/*
 * Holds the camera configuration being edited as an immutable value. Each helper returns a changed
 * copy, which ConnectViewModel writes back into its cameraStep flow. Areas are matched by their
 * id, and new ones get a random UUID.
 */
package ui.connect

import data.models.camera.Area
import data.models.camera.AreaPositionEnum
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import java.util.UUID

/**
 * State of the connected camera (or of the template being edited). updateProgress follows the
 * firmware upload: 0 none, above 0 the sent share, below 0 installing.
 */
data class CameraState(
    val camera: Camera = Camera(),
    val areas: Areas = Areas(),
    val globalSettings: CameraSettingsApp = CameraSettingsApp(),
    val checkedSteps: List<CameraStep> = listOf(),
    val needUpdate: Boolean = false,
    val updateProgress: Float = 0f,
    val showProgressSending: Boolean = false,
    val sendingOverscan: Boolean = false,
) {
    // A step is listed once, the first time it is seen.
    fun seen(step: CameraStep) = if (checkedSteps.contains(step)) this else copy(checkedSteps = checkedSteps + step)

    /**
     * A camera has at most a close and a far area: the close one is added first, the far one
     * starts where the close one ends.
     */
    fun nextArea(closeLabel: String, farLabel: String): Area {
        val close = areas.all().firstOrNull { it.position == AreaPositionEnum.close }
        return if (close == null) {
            Area(id = UUID.randomUUID().toString(), name = closeLabel, position = AreaPositionEnum.close)
        } else {
            // Example: a close area with verticalOffset 10 and height 30 gives a far area starting
            // at 40.
            Area(
                id = UUID.randomUUID().toString(),
                name = farLabel,
                position = AreaPositionEnum.far,
                verticalOffset = close.verticalOffset + close.height
            )
        }
    }

    /**
     * Replaces the area with the same id and keeps the order; an area whose id is not present
     * changes nothing, because nothing is appended.
     */
    fun withArea(area: Area) = copy(areas = Areas(areas.all().map { if (it.id == area.id) area else it }))

    /**
     * Drops every area with that id; an unknown id yields an equal copy.
     */
    fun withoutArea(area: Area) = copy(areas = Areas(areas.all().filter { it.id != area.id }))
}
