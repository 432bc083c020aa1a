/*
 * Registers the data-access operations as Koin singletons, each built once on first lookup from
 * HTTP clients chosen by qualifier. The two persistence singletons each create the per-user cache
 * directory if needed, then back a list store with a JSON file inside it. The Hasura operation
 * pulls both stores by name, so those names must stay in step.
 */
package di

import data.dao.CameraOperation
import data.dao.CameraUpdateOperation
import data.dao.HasuraOperation
import data.dao.LocalOperation
import data.dao.NetworkOperation
import data.dao.PersistOperation
import data.models.Feedback
import data.models.configuration.TemplateConfiguration
import io.github.xxfast.kstore.file.extensions.listStoreOf
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.qualifier.named
import org.koin.dsl.module

val daoModule = module {
    single { NetworkOperation(get(named("unauthenticatedClient")), get()) }
    single { LocalOperation(get()) }
    single { CameraOperation(get(named("unauthenticatedClient"))) }
    single { CameraUpdateOperation(get(named("unauthenticatedClient"))) }
    // A name is required because both persistence singletons have the same erased type and differ
    // only in generic argument.
    single(named("feedbackOperation")) {
        // Store lives in the user cache dir, which is created on first use
        val cacheDir = AppDirsFactory.getInstance().getUserCacheDir("org.example.app", "1.0", "examplevendor")!!
        val dir = Path(cacheDir)
        if (!SystemFileSystem.exists(dir)) {
            SystemFileSystem.createDirectories(dir)
        }
        PersistOperation<Feedback>(
            "feedback",
            listStoreOf<Feedback>(Path(cacheDir + "/" + "feedback" + ".json"))
        )
    }
    single(named("offlineTemplateOperation")) {
        val cacheDir = AppDirsFactory.getInstance().getUserCacheDir("org.example.app", "1.0", "examplevendor")!!
        val dir = Path(cacheDir)
        if (!SystemFileSystem.exists(dir)) {
            SystemFileSystem.createDirectories(dir)
        }
        PersistOperation<TemplateConfiguration>(
            "offlineTemplate",
            listStoreOf<TemplateConfiguration>(Path(cacheDir + "/" + "offlineTemplate" + ".json"))
        )
    }
    single {
        // Arguments are resolved by position, so their order must match the constructor's
        // parameter order.
        HasuraOperation(
            get(named("hasuraClient")),
            get(),
            get(),
            get(named("feedbackOperation")),
            get(named("offlineTemplateOperation")),
        )
    }
}
