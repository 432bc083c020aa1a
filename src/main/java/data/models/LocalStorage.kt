/*
 * Persists the session as a flat string map in one JSON file. The file is loaded once when the
 * object is built and is rewritten in full after every change. Typed keys and helpers for the
 * temporary email and the firmware version sit on top of it.
 */
package data.models

import java.io.File
import net.harawata.appdirs.AppDirsFactory
import utils.jsonParser

/**
 * Key-value store of the session, kept as a JSON file in the user data dir so it survives
 * restarts. A missing key reads as "".
 */
class LocalStorage {
    /**
     * The !! makes construction throw when no user data directory is returned.
     */
    private val file = File(
        AppDirsFactory.getInstance().getUserDataDir("org.example.app", "1.0", "examplevendor")!!,
        "localStorage.json"
    )
    /**
     * Read only once. A malformed file makes construction throw, and later changes made to the
     * file outside this object are not seen.
     */
    private val values: MutableMap<String, String> =
        if (file.exists()) jsonParser.decodeFromString<Map<String, String>>(file.readText()).toMutableMap()
        else mutableMapOf()

    operator fun get(key: String): String = values[key] ?: ""

    /**
     * Every save writes the whole map at once, so each change is on disk before the call returns.
     */
    fun save(key: String, value: String) {
        values[key] = value
        write()
    }

    fun clear() {
        values.clear()
        write()
    }

    private fun write() {
        // mkdirs creates the data directory on the first write.
        file.parentFile.mkdirs()
        file.writeText(jsonParser.encodeToString(values.toMap()))
    }
}

/**
 * The strings here are the stored keys. Renaming one leaves the values saved under the old name
 * unreachable.
 */
enum class StorageKey(val key: String) {
    TOKEN("token"),
    REFRESH_TOKEN("refreshToken"),
    TEMPORARY_EMAIL("temporaryEmail"),
    LAST_VERSION_OF_FIRMWARE("lastVersionOfFirmware"),
}

fun saveTemporaryEmail(localStorage: LocalStorage, email: String) =
    localStorage.save(StorageKey.TEMPORARY_EMAIL.key, email)

fun LocalStorage.getTemporaryEmail(): String = get(StorageKey.TEMPORARY_EMAIL.key)

fun saveLastVersionOfFirmware(localStorage: LocalStorage, version: String) =
    localStorage.save(StorageKey.LAST_VERSION_OF_FIRMWARE.key, version)
