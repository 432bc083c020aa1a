package data.models.camera

import kotlinx.serialization.Serializable

/**
 * A detection area. Offsets and sizes are in metres: verticalOffset is the distance from the
 * camera to the area, lateralOffset its shift to the side.
 */
@Serializable
data class Area(
    val id: String = "",
    val name: String? = null,
    val position: AreaPositionEnum = AreaPositionEnum.close,
    val type: List<AreaType> = listOf(AreaType.pedestrians),
    val sensitivity: AreaSensitivity = AreaSensitivity.medium,
    val lateralOffset: Double = 0.0,
    val verticalOffset: Double = 0.0,
    val height: Double = 3.0,
    val width: Double = 2.0,
) {
    // A front camera sees the areas above its icon, so they are drawn upwards.
    fun offsetY(cameraPosition: CameraPositionEnum): Double =
        if (cameraPosition == CameraPositionEnum.FRONT) -verticalOffset else verticalOffset
}
