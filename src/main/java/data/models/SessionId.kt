package data.models

import kotlinx.serialization.Serializable

// Id of a firmware upload session on the camera.
@Serializable
data class SessionId(val id: Long)
