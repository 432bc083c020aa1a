/*
 * Implemented by RegistrationViewModel, which reports the outcome only through these callbacks.
 */
package ui.login.registration

/**
 * Contract for the registration screen: onError receives the RegisterResponse name, which
 * ScaffoldWithMessage translates.
 */
interface IRegistrationViewModel {
    fun register(email: String, password: String, company: String, onError: (String) -> Unit, onDone: () -> Unit)
}
