/*
 * Result of a Wi-Fi join that also carries the QR code it came from. error defaults to null.
 */
package models

/**
 * Outcome of joining the device network given by a Wi-Fi QR code.
 */
data class WifiResult(
    val result: WifiResultState,
    val qrCode: String,
    val error: String? = null
)

enum class WifiResultState {
    SUCCESS,
    ERROR,
    NONE
}
