/*
 * Mounting side. Only FRONT changes how Area.offsetY places areas.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class CameraPositionEnum { FRONT, REAR, LEFT, RIGHT }
