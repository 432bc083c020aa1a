package ui.login.reset

import androidx.compose.runtime.MutableState

/**
 * A plain assignment; nothing suspends. Readers of the state see the initial value on their next
 * recomposition.
 */
suspend fun resetEmailToInitial(email: MutableState<String>, initialEmail: String) {
    email.value = initialEmail
}
