/*
 * Output resolutions from lowest to highest, serialized by name.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class ResolutionEnum { VGA, HD, FULL_HD }
