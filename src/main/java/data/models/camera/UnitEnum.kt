package data.models.camera

import kotlinx.serialization.Serializable

// value is the unit suffix shown after a distance.
@Serializable
enum class UnitEnum(val value: String) { Metric("m"), Imperial("ft") }
