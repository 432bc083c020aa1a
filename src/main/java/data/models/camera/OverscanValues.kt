/*
 * Image margins for each side, all 0 by default. sendOverscan sends them on their own.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
data class OverscanValues(
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
)
