/*
 * Hosts the app's navigation: once the saved login state is known, it starts a NavHost at the main
 * screen or at the signup/signin screen, then forwards any matching deep link into that graph.
 * AppViewModel supplies a nullable isLoggedIn flow, where null means not yet known. Two effects
 * first request the login check, then turn its answer into initialRoute. The NavHost is composed
 * only after initialRoute is set, so every navigate call, deep links included, runs against a
 * graph that exists. Each destination gets lambdas that move the shared controller, so screens
 * never hold the controller themselves.
 */
package unnamed

import androidx.navigation.NavUri
import androidx.compose.animation.core.ExperimentalTransitionApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDeepLink
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import navigation.Route
import navigation.buildRouteForConnect
import org.koin.compose.KoinContext
import org.koin.compose.viewmodel.koinViewModel
import ui.browseForUpdateImage.BrowseForUpdateImageRoute
import ui.components.FullScreenLoading
import ui.connect.ConnectRoute
import ui.login.LoginRoute
import ui.login.SignupSigninRoute
import ui.login.registration.RegistrationRoute
import ui.login.reset.ChangePasswordRoute
import ui.login.reset.ResetPasswordRoute
import ui.main.MainRoute
import ui.internal.InternalRoute
import ui.profile.ProfileRoute
import ui.scan.ScanRoute
import ui.scan.manual.ManualRoute
import ui.template.TemplatesEditRoute
import ui.template.TemplatesRoute
import ui.theme.GarsaRelScaffold
import utils.queryString
import utils.replaceByMain
import utils.replaceBySignupSignin

@ExperimentalTransitionApi
@Composable
fun App(deeplink: String? = "") = KoinContext {
    val navigator = rememberNavController()
    val viewModel = koinViewModel<AppViewModel>()

    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    // Empty means no start destination has been chosen yet; it is set once isLoggedIn turns
    // non-null.
    var initialRoute by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()

    // The key is the constant true, so the check is requested once when App enters composition,
    // not on recomposition.
    LaunchedEffect(true) { viewModel.checkIsLoggedIn() }

    // Keyed on both values, so this runs again whenever either one changes.
    LaunchedEffect(isLoggedIn, deeplink) {
        // Navigate to initial route after login state is resolved
        if (isLoggedIn != null && !deeplink.isNullOrEmpty() && deeplink.startsWith("bxtApp://", true)) {
            // The launch returns at once, so initialRoute below is still set in this pass. Without
            // that, the NavHost would never be composed and first() would wait forever. The prefix
            // test ignores case, so both spellings of the scheme are let through.
            scope.launch {
                // Waits for the NavHost below to set its graph and start destination.
                navigator.currentBackStackEntryFlow.first()
                navigator.navigate(NavUri(deeplink))
            }
        }

        // While this is still null, initialRoute stays empty and the loading branch below keeps
        // showing.
        isLoggedIn?.let {
            initialRoute = if (it) Route.Main.path else Route.SignupSignin.path
        }
    }

    GarsaRelScaffold(
        navigator = navigator
    ) {
        // There are three states. Null shows the loader. A known value with an empty initialRoute
        // draws nothing for that frame. Otherwise the graph is shown.
        if (isLoggedIn == null) {
            // If login state not yet resolved, display a progress overlay
            FullScreenLoading()
        } else if (initialRoute.isNotEmpty()) {
            // Login state resolved, navigate to first route
            NavHost(
                navController = navigator,
                startDestination = initialRoute,
            ) {
                composable(Route.SignupSignin.path) {
                    SignupSigninRoute(
                        onCreateAccount = { navigator.navigate(Route.Registration.path) },
                        onSignin = { navigator.navigate(Route.Login.path) }
                    )
                }

                composable(Route.Login.path) {
                    LoginRoute(
                        passwordForget = { navigator.navigate(Route.ResetPassword.path) },
                        onDone = { navigator.replaceByMain() }
                    )
                }

                composable(Route.Registration.path) {
                    RegistrationRoute(
                        onDone = { navigator.replaceByMain() }
                    )
                }

                composable(Route.ResetPassword.path) {
                    ResetPasswordRoute(onDone = { navigator.replaceBySignupSignin() })
                }

                // Both arguments are nullable, so a link with a query part missing still matches
                // this destination instead of failing to match.
                composable(
                    route = Route.ChangePassword.path,
                    arguments = listOf(
                        navArgument("ticket") { type = NavType.StringType; nullable = true },
                        navArgument("type") { type = NavType.StringType; nullable = true },
                    ),
                    deepLinks = listOf(
                        NavDeepLink("bxtApp://resetPassword?ticket={ticket}&type={type}"),
                        // Same pattern with a lower-case scheme
                        NavDeepLink("bxtapp://resetPassword?ticket={ticket}&type={type}")
                    )
                ) {
                    val ticket = it.queryString["ticket"]
                    val type = it.queryString["type"]
                    // The screen opens only when both values are present. A link with either one
                    // missing goes back to signup/signin.
                    if (ticket != null && type != null) {
                        ChangePasswordRoute(
                            ticket = ticket,
                            type = type,
                            onDone = { navigator.replaceByMain() },
                            onError = { navigator.replaceBySignupSignin() }
                        )
                    } else {
                        // Once, not on each recomposition of the leaving destination.
                        LaunchedEffect(Unit) { navigator.replaceBySignupSignin() }
                    }
                }

                composable(Route.Main.path) {
                    MainRoute(
                        navigate = { route -> navigator.navigate(route) }
                    )
                }

                composable(Route.BrowserUpdate.path) {
                    BrowseForUpdateImageRoute(
                        onDone = { navigator.popBackStack() }
                    )
                }

                composable(Route.Profile.path) {
                    ProfileRoute(
                        onLogout = { navigator.replaceBySignupSignin() }
                    )
                }

                // findNode returns null for a route that is not in this graph, so an unknown
                // target is ignored rather than throwing from navigate.
                composable(Route.Internal.path) {
                    // Only the app's own destinations: the camera's sub-routes live in CameraScreen's
                    // own graph.
                    InternalRoute(target = { if (navigator.graph.findNode(it) != null) navigator.navigate(it) })
                }

                composable(Route.Scan.path) {
                    ScanRoute(
                        scanDone = { navigator.navigate(buildRouteForConnect(qrCode = it)) },
                        manual = { navigator.navigate(Route.Manual.path) },
                    )
                }

                composable(Route.Manual.path) {
                    ManualRoute(
                        onConfirm = { ssid, password ->
                            navigator.navigate(buildRouteForConnect(ssid, password))
                        },
                        onCancel = { navigator.popBackStack() }
                    )
                }

                composable(
                    route = Route.Connect.path,
                    arguments = listOf(
                        navArgument("qrCode") { type = NavType.StringType },
                        navArgument("network") { type = NavType.StringType },
                        navArgument("password") { type = NavType.StringType },
                    )
                ) {
                    // All three values are read from queryString and handed to ConnectRoute as
                    // they are. Scan fills the QR code, and Manual fills network and password.
                    val qrCode = it.queryString["qrCode"]
                    val network = it.queryString["network"]
                    val password = it.queryString["password"]

                    ConnectRoute(
                        qrCode = qrCode,
                        network = network,
                        password = password,
                        onDone = {
                            if (it == Route.Main || it == Route.Default) {
                                navigator.replaceByMain()
                            } else {
                                navigator.navigate(it.path)
                            }
                        }
                    )
                }

                composable(Route.Templates.path) {
                    TemplatesRoute(
                        onTemplateSelected = {
                            navigator.navigate(Route.TemplatesEdit.path.replace("{templateId}", it))
                        },
                        onAddTemplate = {
                            navigator.navigate(
                                Route.TemplatesEdit.path
                                    .replace("{newTemplate}", "true")
                                    .replace("{templateId}", "")
                            )
                        }
                    )
                }

                composable(
                    route = Route.TemplatesEdit.path,
                    arguments = listOf(
                        navArgument("templateId") { type = NavType.StringType },
                        navArgument("newTemplate") { type = NavType.StringType },
                    )
                ) {
                    val templateId = it.queryString["templateId"]
                    val newTemplate = it.queryString["newTemplate"]

                    // The route is left only when both values are missing. newTemplate takes part
                    // in this check but is not passed on. A missing templateId reaches
                    // TemplatesEditRoute as a blank string.
                    if (templateId == null && newTemplate == null) {
                        navigator.replaceByMain()
                    } else {
                        TemplatesEditRoute(
                            templateId = templateId ?: "",
                            onBack = { navigator.popBackStack() }
                        )
                    }
                }
            }
        }
    }
}
