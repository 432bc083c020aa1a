package data.models.camera

import kotlinx.serialization.Serializable

// Answer of the camera's API: status is "OK" on success.
@Serializable
data class ConfigurationResponse<T>(
    val status: String = "",
    val data: T? = null,
)
