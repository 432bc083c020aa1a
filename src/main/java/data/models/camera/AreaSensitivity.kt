/*
 * Serialized by name, so the JSON must read low, medium or high.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class AreaSensitivity { low, medium, high }
