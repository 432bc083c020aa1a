/*
 * Signs in through HasuraOperation and publishes a loading flag while the request runs.
 */
package ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.an_error_occurred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

class LoginViewModel(
    private val hasuraOperation: HasuraOperation
) : ViewModel(), ILoginViewModel {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    override fun login(username: String, password: String, onDone: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            val loggedIn = hasuraOperation.login(username, password)
            // The flag is cleared before either callback, so the callbacks run with loading
            // already false.
            _isLoading.value = false
            // Every failure shows the same localised generic message; getString suspends to read
            // it from resources.
            if (loggedIn) onDone() else onError(getString(Res.string.an_error_occurred))
        }
    }
}
