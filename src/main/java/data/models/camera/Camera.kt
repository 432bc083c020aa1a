/*
 * The camera part of the configuration. Every field has a default, so JSON that lacks some fields
 * still decodes. alarmOutputAreas travels as a JSON object keyed by output number.
 */
package data.models.camera

import kotlinx.serialization.Serializable

/**
 * A default Camera sits at the rear at full HD and 25 fps, with no output linked to any area.
 */
@Serializable
data class Camera(
    val serial: String = "",
    val firmwareVersion: String = "",
    val position: CameraPositionEnum = CameraPositionEnum.REAR,
    val mirroredImage: Boolean = false,
    val resolution: ResolutionEnum = ResolutionEnum.FULL_HD,
    val fps: FPSEnum = FPSEnum.FPS_25,
    val overscan: OverscanValues = OverscanValues(),
    val alarmInputType: AlarmInputType = AlarmInputType.DEFAULT,
    val alarmOutputType: AlarmOutputType = AlarmOutputType.DEFAULT,
    // Output number (1 to 3) to the area position that triggers it.
    val alarmOutputAreas: Map<Int, AreaPositionEnum> = mapOf(
        1 to AreaPositionEnum.none,
        2 to AreaPositionEnum.none,
        3 to AreaPositionEnum.none,
    ),
    val invertedAlarmOutputsConfigs: Boolean = false,
)
