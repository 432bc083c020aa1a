// Stand-in for KStore's file-backed list store (see stubs/kstore/io/github/xxfast/kstore/KStore.kt).
package io.github.xxfast.kstore.file.extensions

import io.github.xxfast.kstore.KStore
import kotlinx.io.files.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer

inline fun <reified T> listStoreOf(
    file: Path,
    default: List<T> = emptyList(),
    enableCache: Boolean = true,
): KStore<List<T>> = KStore(file, default, enableCache, ListSerializer(serializer<T>()))
