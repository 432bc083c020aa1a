// Stand-in for the KStore library (io.github.xxfast:kstore), which the registry here does not serve.
// Only the members this app calls: a value of type T kept in a JSON file, read, written and deleted.
package io.github.xxfast.kstore

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The library's KStore is built from a codec and also offers an updates flow. This stub reads and
 * writes the JSON file itself and has no updates flow.
 */
class KStore<T : Any>(
    private val file: Path,
    private val default: T?,
    private val enableCache: Boolean,
    private val serializer: KSerializer<T>,
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true },
) {
    private val lock = Mutex()
    private var cache: T? = null

    suspend fun get(): T? = lock.withLock { read() }

    suspend fun set(value: T?) = lock.withLock { write(value) }

    suspend fun update(operation: (T?) -> T?) = lock.withLock { write(operation(read())) }

    suspend fun delete() = lock.withLock {
        if (SystemFileSystem.exists(file)) SystemFileSystem.delete(file)
        cache = null
    }

    private fun read(): T? {
        if (enableCache && cache != null) return cache
        val value = if (SystemFileSystem.exists(file)) {
            json.decodeFromString(serializer, SystemFileSystem.source(file).buffered().use { it.readString() })
        } else default
        if (enableCache) cache = value
        return value
    }

    private fun write(value: T?) {
        if (value == null) {
            if (SystemFileSystem.exists(file)) SystemFileSystem.delete(file)
        } else {
            SystemFileSystem.sink(file).buffered().use { it.writeString(json.encodeToString(serializer, value)) }
        }
        if (enableCache) cache = value
    }
}
