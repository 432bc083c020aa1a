/*
 * Models the OSD box's video list and the body that records a backup. isDownloaded is @Transient:
 * it never comes from JSON and is set only through isDownloaded(user).
 */
package data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A video stored on the OSD box, with its alarms and the users who already backed it up.
 */
@Serializable
data class Downloadable(
    val name: String,
    val filePath: String,
    val alarm: List<String> = emptyList(),
    val backedUpBy: List<BackedUpBy> = emptyList(),
    @Transient val isDownloaded: Boolean = false
) {
    // Marks the video as downloaded when the given user id is among those who backed it up.
    fun isDownloaded(user: String): Downloadable = copy(isDownloaded = backedUpBy.any { it.userId == user })
}

@Serializable
data class BackedUpBy(
    val fullName: String,
    val userId: String
)

/**
 * Posted body that names the video by filePath, together with the user who backed it up.
 */
@Serializable
data class DownloadedVideoPostBody(
    val filePath: String,
    val fullName: String,
    val userId: String
)
