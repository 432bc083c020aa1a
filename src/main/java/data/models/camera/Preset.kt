/*
 * Named overscan margins. There are no defaults, so the JSON must give all five fields.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
data class Preset(
    val name: String,
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
)
