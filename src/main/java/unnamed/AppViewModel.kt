/*
 * Keeps the sign-in state the screens observe: whether the login is still valid, the profile read
 * from the bearer, and the backend user record. Each is a read-only StateFlow over a private
 * mutable one, set only when its matching function is called, so it stays null until then. Logout
 * and account deletion run on the view model scope and both end with hasuraOperation.clear().
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import data.models.BearerInformations
import data.models.LocalStorage
import data.models.UserHasura
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import state.AppState

class AppViewModel(
    private val hasuraOperation: HasuraOperation,
    private val localStorage: LocalStorage,
    private val appState: AppState,
) : ViewModel() {
    // Null until checkIsLoggedIn has answered
    private val _isLoggedIn = MutableStateFlow<Boolean?>(null)
    val isLoggedIn: StateFlow<Boolean?> = _isLoggedIn

    private val _currentUser = MutableStateFlow<BearerInformations?>(null)
    val currentUser: StateFlow<BearerInformations?> = _currentUser

    private val _currentUserHasura = MutableStateFlow<UserHasura?>(null)
    val currentUserHasura: StateFlow<UserHasura?> = _currentUserHasura

    /**
     * Suspends on the backend check; the caller chooses the coroutine it runs in.
     */
    suspend fun checkIsLoggedIn() {
        _isLoggedIn.value = hasuraOperation.checkLoginValidity()
    }

    fun getProfile() {
        _currentUser.value = hasuraOperation.getProfileFromBearer()
    }

    suspend fun getHasuraUser() {
        _currentUserHasura.value = hasuraOperation.getHasuraProfile()
    }

    /**
     * Returns the launched Job, so a caller can wait for it.
     */
    fun logout() = viewModelScope.launch {
        hasuraOperation.clear()
    }

    fun deleteAccount() = viewModelScope.launch {
        // clear runs only if deleteUser returns without throwing; a failure ends the job before
        // it.
        hasuraOperation.deleteUser()
        hasuraOperation.clear()
    }
}
