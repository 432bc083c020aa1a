package data.models.camera

import kotlinx.serialization.Serializable

/**
 * Settings of the app for a camera; disclaimerImage is the picked image, "" when none.
 */
@Serializable
data class CameraSettingsApp(
    val unit: UnitEnum = UnitEnum.Metric,
    val boundingBox: Boolean = true,
    val disclaimer: Boolean = false,
    val disclaimerImage: String = "",
    val requiredFeedbackAtEnd: Boolean = true,
)
