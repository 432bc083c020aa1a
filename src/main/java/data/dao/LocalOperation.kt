/*
 * Compares the camera's firmware version with the latest version saved in local storage.
 */
package data.dao

import data.models.LocalStorage
import data.models.StorageKey

/**
 * What the connect flow reads from the local storage.
 */
class LocalOperation(
    private val localStorage: LocalStorage
) {
    /**
     * True when the last camera firmware version saved from the backend is newer than the given
     * one, comparing the dotted numbers one by one ("1.10.0" is newer than "1.9.2"). Nothing saved
     * yet gives false.
     */
    fun isNewerFirmwareAvailable(cameraVersion: String): Boolean {
        // Parts that are not numbers count as 0, so an empty saved value becomes [0] and is older
        // than any real version.
        val last = localStorage[StorageKey.LAST_VERSION_OF_FIRMWARE.key].split(".").map { it.toIntOrNull() ?: 0 }
        val current = cameraVersion.split(".").map { it.toIntOrNull() ?: 0 }
        // A missing trailing part counts as 0, so "1.2" equals "1.2.0". The first differing part
        // decides: for "1.10.0" against "1.9.2", 10 - 9 = 1 > 0 gives true.
        for (i in 0 until maxOf(last.size, current.size)) {
            val difference = last.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }
}
