/*
 * The app's shared JSON settings and two small helpers.
 */
package utils

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.Json

/**
 * The app's JSON settings, shared by the backend client and the token decoding.
 */
val jsonParser = Json {
    // Fields the model does not declare are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    encodeDefaults = true
    decodeEnumsCaseInsensitive = true
}

/**
 * Runs block, logging and dropping whatever it throws.
 */
suspend fun tryOnlySuspend(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        Napier.e(e.message.toString())
    }
}

/**
 * Returns a new set and leaves the input as it was; e.g. plusIf(setOf(1), true, 2) gives {1, 2}.
 */
fun <T> plusIf(set: Set<T>, condition: Boolean, element: T): Set<T> = if (condition) set + element else set
