/*
 * Sign-up request body. create is a plain factory with the same arguments as the constructor.
 */
package models

import kotlinx.serialization.Serializable

/**
 * Sign-up body of the auth service; users giving the same company name share a company.
 */
@Serializable
data class RegisterAccount(
    val email: String,
    val password: String,
    val company: String,
) {
    companion object {
        fun create(email: String, password: String, company: String) = RegisterAccount(email, password, company)
    }
}
