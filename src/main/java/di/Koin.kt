/*
 * Starts the global Koin once. A second startKoin call throws.
 */
package di

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

fun setupKoin(): KoinApplication = startKoin {
    modules(appModule, daoModule, networkModule, storageModule())
}
