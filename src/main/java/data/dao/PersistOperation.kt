/*
 * Keeps a list of T in a JSON file in the user cache directory, and offers suspend methods that
 * change that list. The companion `invoke` builds the file-backed store, and each changing method
 * writes first and then reads the list back, so callers get the current contents.
 */
package data.dao

import io.github.xxfast.kstore.KStore
import io.github.xxfast.kstore.extensions.getOrEmpty
import io.github.xxfast.kstore.extensions.minus
import io.github.xxfast.kstore.extensions.plus
import io.github.xxfast.kstore.file.extensions.listStoreOf
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import net.harawata.appdirs.AppDirsFactory

class PersistOperation<T>(
    val name: String,
    val store: KStore<List<T>>
) {
    companion object {
        // Backs the store with a "<name>.json" file in the user cache directory, created on demand.
        inline operator fun <reified T> invoke(
            name: String,
        ): PersistOperation<T> {
            // The `!!` throws if no cache directory path can be resolved.
            val cacheDir = AppDirsFactory.getInstance().getUserCacheDir("com.example.app", "1.0", "example-vendor")!!
            val file = Path(cacheDir)
            with(SystemFileSystem) {
                // The directory must exist before the store writes its file inside it.
                if (!exists(file)) createDirectories(file)
            }
            val store = listStoreOf<T>(file = Path("$cacheDir/$name.json"), default = emptyList(), enableCache = true)
            return PersistOperation(name, store)
        }
    }

    suspend inline fun getAll(): List<T> = store.getOrEmpty()
    suspend fun add(element: T): List<T> {
        store.plus(element)
        return store.getOrEmpty()
    }

    suspend fun addAll(elements: List<T>): List<T> {
        // This replaces the whole stored list rather than appending to it: with [a] stored,
        // addAll([b, c]) returns [b, c].
        store.set(elements)
        return store.getOrEmpty()
    }

    suspend fun remove(element: T): List<T> {
        // Removes only the first element equal to the argument, so a duplicated value stays once.
        store.minus(element)
        return store.getOrEmpty()
    }

    suspend fun clear(): List<T> {
        store.delete()
        return store.getOrEmpty()
    }

}
