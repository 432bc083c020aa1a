/*
 * Serialized by name, so the JSON must read pedestrians or vehicles.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class AreaType { pedestrians, vehicles }
