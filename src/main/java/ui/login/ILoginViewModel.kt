/*
 * Implemented by LoginViewModel, which reports the result only through the two callbacks.
 */
package ui.login

/**
 * Contract for the login screen: onDone runs on success, onError receives the text to show.
 */
interface ILoginViewModel {
    fun login(username: String, password: String, onDone: () -> Unit, onError: (String) -> Unit)
}
