/*
 * Serializable bodies exchanged with the auth service, and the outcome of a sign-up attempt.
 */
package data.models

import kotlinx.serialization.Serializable

/**
 * Answer of the auth service to sign-in and sign-up.
 */
@Serializable
data class AuthResponse(val session: Session)

/**
 * The token pair; the refresh endpoint answers with this object alone.
 */
@Serializable
data class Session(
    val accessToken: String,
    val refreshToken: String,
)

/**
 * Error body of the auth service, e.g. "email-already-in-use".
 */
@Serializable
data class ResponseBodyError(val error: String)

/**
 * Body of a password reset request. build only forwards its two arguments to the constructor.
 */
@Serializable
data class ResetPassword(
    val email: String,
    val redirectTo: String,
) {
    companion object {
        fun build(email: String, redirectTo: String) = ResetPassword(email, redirectTo)
    }
}

/**
 * Sign-up outcome that keeps an email already in use apart from every other failure.
 */
enum class RegisterResponse {
    SUCCESS,
    EMAIL_ALREADY_EXISTS,
    ERROR,
}
