package data.models

import kotlinx.serialization.Serializable

/**
 * What a device answers on /hello: the code shown to the user and the kind of device.
 */
@Serializable
data class HelloResponse(
    val code: String,
    val type: ConnectedObjectDevice
)
