/*
 * Decodes firmware rows from the camera_firmware and bxt5_firmware query results.
 */
package data.models.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A firmware image row; fields the query leaves out keep their defaults.
 */
@Serializable
data class AvailableImageBin(
    val id: Int = 0,
    @SerialName("file_id") val fileId: String = "",
    @SerialName("version_string") val version: String,
    val changelog: String? = null,
) {
    // Shown in the list and used as the downloaded file's name.
    val name: String get() = "$version.bin"
}

/**
 * Root field used for the camera image list.
 */
@Serializable
data class FirmwaresQueryResponse(
    @SerialName("camera_firmware") val firmwares: List<AvailableImageBin>,
)

@Serializable
data class Bxt5FirmwaresQueryResponse(
    @SerialName("bxt5_firmware") val firmwares: List<AvailableImageBin>,
)

/**
 * Has the same camera_firmware root as FirmwaresQueryResponse. Which rows come back depends on the
 * query that is sent.
 */
@Serializable
data class LastFirmwareVersion(
    @SerialName("camera_firmware") val firmwares: List<AvailableImageBin>,
)
