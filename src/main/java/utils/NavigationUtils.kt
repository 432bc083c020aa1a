/*
 * Navigation extension helpers that reset the whole back stack to one root route, navigate while
 * optionally popping up to a named route, and expose an entry's saved arguments and the current
 * destination as a flow.
 */
package utils

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import navigation.Route

fun NavHostController.replaceByMain() {
    // popUpTo(0) with inclusive pops every entry before Main is pushed, so Back does not return to
    // earlier screens, and clearBackStack then drops any saved back stack state for that route.
    navigate(Route.Main.path) { popUpTo(0) { inclusive = true } }
    clearBackStack(Route.Main.path)
}

fun NavHostController.replaceBySignupSignin() {
    navigate(Route.SignupSignin.path) { popUpTo(0) { inclusive = true } }
    clearBackStack(Route.SignupSignin.path)
}

fun NavHostController.replaceBy(target: String, to: String = "") {
    // With no route to pop up to, this is a plain navigate.
    navigate(target) { if (to.isNotEmpty()) popUpTo(to) { inclusive = true } }
}

// Get navigation query string
val NavBackStackEntry.queryString: Map<String, String> get() = savedStateHandle.keys().associateWith {
    // A value that is not a String, or a read that throws, maps to an empty string instead of
    // failing the whole map.
    try{
        savedStateHandle.get<String>(it) ?: ""
    }catch (e: Throwable){
        ""
    }
}

// Get current navigation destination flow
val NavHostController.currentDestinationFlow: Flow<NavDestination?> get() = currentBackStack.map {
    // The destination of the top entry is used when the stack has one, otherwise the controller's
    // current destination.
    if (it.isNotEmpty()) it.last().destination else currentDestination
}
