/*
 * Declares a Koin module that builds the app's view models, pulling each constructor argument from
 * the container by type. AppState is the one shared object, and every view model is rebuilt on
 * each request.
 */
package di

import data.dao.CameraOperation
import data.dao.CameraUpdateOperation
import data.dao.HasuraOperation
import data.dao.LocalOperation
import data.dao.NetworkOperation
import data.dao.PersistOperation
import data.models.Feedback
import data.models.LocalStorage
import org.koin.core.qualifier.named
import org.koin.dsl.module
import state.AppState
import ui.browseForUpdateImage.BrowseForUpdateImageViewModel
import ui.connect.ConnectViewModel
import ui.connect.camera.FeedViewModel
import ui.login.LoginViewModel
import ui.login.registration.RegistrationViewModel
import ui.login.reset.ResetPasswordViewModel
import ui.main.MainViewModel
import ui.scan.ScanViewModel
import ui.template.TemplateViewModel
import unnamed.AppViewModel

val appModule = module {
    // Registered as a single, so every view model that asks for AppState receives the same
    // instance and sees the same state.
    single { AppState() }
    // A factory makes a fresh view model on each injection, and each bare get() is resolved from
    // the parameter type the constructor expects.
    factory { AppViewModel(get(), get(), get()) }
    factory { ScanViewModel(get()) }
    factory { ResetPasswordViewModel(get()) }
    factory {
        // Dependencies are resolved in this order, then passed in constructor order
        val networkOperation = get<NetworkOperation>()
        val localOperation = get<LocalOperation>()
        val cameraOperation = get<CameraOperation>()
        val appState = get<AppState>()
        val hasuraOperation = get<HasuraOperation>()
        val cameraUpdateOperation = get<CameraUpdateOperation>()
        val localStorage = get<LocalStorage>()
        // The lookup matches on both the generic type and the name, so it only finds a
        // PersistOperation<Feedback> registered under that exact qualifier.
        val feedbackOperation = get<PersistOperation<Feedback>>(named("feedbackOperation"))
        // appState is resolved fourth but passed sixth, so the argument order here must track the
        // constructor, not the lookups above.
        ConnectViewModel(
            networkOperation,
            localOperation,
            cameraOperation,
            hasuraOperation,
            cameraUpdateOperation,
            appState,
            localStorage,
            feedbackOperation
        )
    }
    factory { FeedViewModel() }
    factory { LoginViewModel(get()) }
    factory { RegistrationViewModel(get()) }
    factory { MainViewModel(get(), get()) }
    factory { TemplateViewModel(get()) }
    factory { BrowseForUpdateImageViewModel(get(), get()) }
}
