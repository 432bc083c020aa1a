package data.models.camera

import kotlinx.serialization.Serializable

/**
 * The whole configuration of a camera: what the camera sends and receives as JSON, and what a
 * template stores as its configuration.
 */
@Serializable
data class AllCameraConfiguration(
    val camera: Camera = Camera(),
    val areas: Areas = Areas(),
    val globalSettings: CameraSettingsApp = CameraSettingsApp(),
)
