/*
 * Registers a new account through HasuraOperation with a loading flag around the request.
 */
package ui.login.registration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import data.models.RegisterResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RegistrationViewModel(
    private val hasuraOperation: HasuraOperation
) : ViewModel(), IRegistrationViewModel {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    override fun register(email: String, password: String, company: String, onError: (String) -> Unit, onDone: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            val response = hasuraOperation.register(email, password, company)
            // Cleared before either callback runs.
            _isLoading.value = false
            // Any response other than SUCCESS is passed on by its enum name, so renaming a
            // RegisterResponse entry changes the text that gets looked up.
            if (response == RegisterResponse.SUCCESS) onDone() else onError(response.name)
        }
    }
}
