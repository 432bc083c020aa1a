/*
 * Serialized by constant name, so the JSON keeps these lowercase spellings.
 */
package data.models.camera

import kotlinx.serialization.Serializable

@Serializable
enum class AreaPositionEnum { none, close, far, any, autodiag_any }
