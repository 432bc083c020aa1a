/*
 * Provides the storage module. Koin creates LocalStorage, and so reads its file, when it is first
 * requested.
 */
package di

import data.models.LocalStorage
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Registered as single, so every consumer shares one LocalStorage instance.
 */
fun storageModule(): Module = module {
    single<LocalStorage> { LocalStorage() }
}
