/*
 * Backs the reset and change password screens. It fetches a stored email into a flow and runs the
 * two password requests with a shared loading flag.
 */
package ui.login.reset

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ResetPasswordViewModel(
    private val hasuraOperation: HasuraOperation
) : ViewModel() {
    private val _temporaryEmail = MutableStateFlow("")
    val temporaryEmail: StateFlow<String> = _temporaryEmail

    // Compose state, since the screens read isLoading.value directly
    val isLoading = mutableStateOf(false)

    fun getTemporaryEmail() {
        // Read synchronously on the caller's thread, and the flow only emits when the value
        // differs from the current one.
        _temporaryEmail.value = hasuraOperation.getTemporaryEmail()
    }

    fun resetPassword(email: String, onDone: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            isLoading.value = true
            val done = hasuraOperation.resetPassword(email)
            // Cleared before the callback, so the next screen sees loading as false.
            isLoading.value = false
            if (done) onDone() else onError()
        }
    }

    fun changePassword(ticket: String, email: String, newPassword: String, onDone: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            isLoading.value = true
            val done = hasuraOperation.changePassword(ticket, email, newPassword)
            isLoading.value = false
            if (done) onDone() else onError()
        }
    }
}
