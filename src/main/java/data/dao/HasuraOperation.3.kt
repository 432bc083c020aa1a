package data.dao

import data.models.JWT
import data.models.LocalStorage
import data.models.ResponseBodyError
import data.models.Session
import data.models.StorageKey
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.io.encoding.Base64
import kotlin.time.Clock
import unnamed.hasuraAuthEndpoint
import utils.jsonParser

class HasuraOperation(
    private val hasuraClient: HttpClient,
    private val localStorage: LocalStorage,
) {

    /**
     * Update the password of the user associated with the [ticket], if success log in with the new password
     * @param ticket The ticket used to identify the user
     * @param email
     * @param newPassword
     * @return Return true if the password has been updated, false otherwise
     * */
    suspend fun changePassword(
        ticket: String,
        email: String,
        newPassword: String
    ): Boolean {
        try {
            hasuraClient.post {
                url("$hasuraAuthEndpoint/user/password")
                contentType(ContentType.Application.Json)
                // Makes a non-2xx reply throw, so a rejected ticket lands in the catch and returns
                // false instead of going on to log in.
                expectSuccess = true
                setBody(mapOf("newPassword" to newPassword, "ticket" to ticket))
            }

            // A throw from login also returns false, even though the password change itself
            // already succeeded.
            login(email, newPassword)

            return true
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            return false
        }
    }


    fun locallyValidateJWTToken(): Boolean {
        try {
            val token: String = localStorage.get(StorageKey.TOKEN.key)
            val parts = token.split(".")

            if (parts.size != 3) return false

            val payloadPart = parts[1]
            // On décode la partie du milieu (base64url)
            val decodedPayload =
                Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(payloadPart)
                    .decodeToString()


            val payloadData =
                jsonParser.decodeFromString<JWT>(
                    decodedPayload
                )

            // Compare the `exp` et its iat for valide the token
            val now = Clock.System.now().epochSeconds
            // A token issued in the future is rejected too, so a skewed clock can fail a fresh
            // token.
            if (payloadData.iat > now) {
                Napier.e("La date d'émission (iat) du token est dans le future : ${payloadData.iat}")
                return false
            }
            // An exp equal to now counts as expired: with exp 1000 and now 1000 the token is
            // rejected.
            if (payloadData.exp <= now) {
                Napier.e("Le token JWT est expiré (exp : ${payloadData.exp})")
                return false
            }

            return true
        } catch (e: Exception) {
            Napier.e(e.message.toString())
            return false
        }
    }

    private suspend fun refreshToken(): Boolean {
        try {
            Napier.i("Starting token refresh")
            val token: String = localStorage.get(StorageKey.REFRESH_TOKEN.key)

            val refreshResponse = hasuraClient.prepareRequest({
                method = HttpMethod.Post
                url(hasuraAuthEndpoint + "/token")
                contentType(ContentType.Application.Json)
                setBody(mapOf("refreshToken" to token))
            }).execute()


            // No expectSuccess here, so a failed status is handled by reading the error body
            // rather than by an exception.
            if (refreshResponse.status.isSuccess()) {
                val tmp: Session = refreshResponse.call.body()
                // Both tokens are replaced together only after a successful reply.
                localStorage.save(StorageKey.TOKEN.key, tmp.accessToken)
                localStorage.save(
                    StorageKey.REFRESH_TOKEN.key,
                    tmp.refreshToken
                )
                return true
            } else {
                val error: ResponseBodyError = refreshResponse.call.body()
                Napier.e(error.error)
                return false
            }
        } catch (e: Throwable) {

            // TODO : HANDLE ERROR
            Napier.e(e.message.toString())
            return false
        }
    }

}
