package data.dao

import data.models.LocalStorage
import data.models.ResetPassword
import data.models.StorageKey
import data.models.saveTemporaryEmail
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import unnamed.hasuraAuthEndpoint

class HasuraOperation(
    private val hasuraClient: HttpClient,
    private val localStorage: LocalStorage
) {

    suspend fun checkLoginValidity(): Boolean {
        return try {

            val token        = localStorage[StorageKey.TOKEN.key]
            val refreshToken = localStorage[StorageKey.REFRESH_TOKEN.key]

            if (locallyValidateJWTToken()) {
                return true
            }

            if (token.isEmpty() || refreshToken.isEmpty()) {
                return false
            }

            val response: HttpResponse = hasuraClient.post {
                url("$hasuraAuthEndpoint/token/verify")
                contentType(ContentType.Application.Json)
                headers {
                    append("authorization" , "Bearer $token")
                }
                expectSuccess = false
                timeout {
                    connectTimeoutMillis = 5_000
                }
            }

            // Check if the response is a 401 (Unauthorized)
            if (response.status == HttpStatusCode.Unauthorized) {
                Napier.i("Token expired")
                refreshToken()
            } else if (response.status.value in 400..599) {
                Napier.e("Remote error while checking login validity")
                true
            } else {
                // Any other status counts as valid only when it is 2xx
                response.status.isSuccess()
            }

        }catch (e:Throwable) {
            Napier.e("Exception while checking login validity")
            Napier.e(e.toString())
            true
        }
    }

    suspend fun resetPassword(
        email: String
    ): Boolean {
        return try {
            val resetPassword            = ResetPassword.build(email, "bxtApp://resetPassword")
            hasuraClient.post {
                url("$hasuraAuthEndpoint/user/password/reset")
                contentType(ContentType.Application.Json)
                setBody(resetPassword)
            }
            saveTemporaryEmail(localStorage, email)
            true
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            false
        }
    }

}
