// Stand-in for KStore's list extensions (see stubs/kstore/io/github/xxfast/kstore/KStore.kt).
package io.github.xxfast.kstore.extensions

import io.github.xxfast.kstore.KStore

suspend fun <T> KStore<List<T>>.getOrEmpty(): List<T> = get() ?: emptyList()

suspend fun <T> KStore<List<T>>.plus(vararg value: T) = update { (it ?: emptyList()) + value }

suspend fun <T> KStore<List<T>>.minus(vararg value: T) = update { (it ?: emptyList()) - value.toSet() }
