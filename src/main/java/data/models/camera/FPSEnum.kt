/*
 * Frame rates, serialized by name. value is the number of frames per second.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class FPSEnum(val value: Int) { FPS_15(15), FPS_25(25), FPS_30(30) }
