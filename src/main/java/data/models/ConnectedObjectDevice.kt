/*
 * Decoded by constant name, so a device's type must read exactly OSD or CAMERA.
 */
package data.models

import kotlinx.serialization.Serializable

/**
 * The kinds of device the connect flow can reach.
 */
@Serializable
enum class ConnectedObjectDevice {
    OSD,
    CAMERA
}
