package ui.connect

import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp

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
)
