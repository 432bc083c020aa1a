/*
 * Attaches a bearer access token from local storage to each outgoing request, refreshing the
 * session first when the token's JWT claims say it has expired. The Send hook reads the stored
 * token and decodes its payload. If the token has expired, it takes a shared mutex, posts the
 * refresh token to the configured URL, stores the returned pair, and sends the request with the
 * new token. installHasuraAuth sets up the plugin with auth endpoints that skip this check, and
 * installs JSON content negotiation using the same parser that decodes the claims.
 */
package utils

import data.models.JWT
import data.models.LocalStorage
import data.models.Session
import data.models.StorageKey
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.utils.io.InternalAPI
import io.ktor.serialization.kotlinx.json.json
import kotlin.io.encoding.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.hasuraAuthEndpoint

// takeFromWithExecutionContext is marked internal by Ktor
@OptIn(InternalAPI::class)
val CheckTokenPlugin: ClientPlugin<CheckTokenPluginConfig> =
    createClientPlugin("CheckTokenPlugin", ::CheckTokenPluginConfig) {
        // There is one mutex per installed plugin, shared by every request through this client, so
        // requests that expire at the same moment do not each spend the same refresh token.
        val refreshLock = Mutex()
        on(Send) { originalRequest ->
            Napier.d("Checking token\u2026 for url: ${originalRequest.url}")
            // Matching URLs are sent unchanged, with no claim check and no Authorization header.
            // Because installHasuraAuth includes the refresh URL here, the refresh post below does
            // not re-enter this token check.
            if (pluginConfig.ignore(originalRequest.url.toString())) {
                return@on proceed(originalRequest)
            }

            val authStorage = pluginConfig.authStorage ?: throw IllegalStateException("Auth storage not set")
            val token = authStorage.get(StorageKey.TOKEN.key)
            val parts = token.split(".")

            // A JWT has exactly three dot-separated parts, so a stored value with no dots splits
            // into one part and is rejected here.
            if (parts.size != 3) {
                throw Exception("Invalid token format")
            }

            // The middle part of the JWT carries the claims, in the URL-safe alphabet. Padding is
            // optional because JWT parts are usually sent without it.
            val payloadBytes = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(parts[1])
            val decodedPayload = jsonParser.decodeFromString<JWT>(payloadBytes.decodeToString())

            Napier.d("Decoded payload: $decodedPayload")

            // Refresh the session before sending the request when the access token has expired.
            // One refresh runs at a time: a request that waited for another one's refresh is sent
            // below with the token that it stored, since the refresh token read here is used up.
            if (decodedPayload.isExpired()) refreshLock.withLock {
                // This is checked again after the lock is taken. If another request already
                // refreshed, the stored token differs from the one read above, so the block exits
                // and the request falls through to use the newly stored token.
                if (authStorage.get(StorageKey.TOKEN.key) != token) return@withLock
                Napier.e("Token expired\u2026")
                val refreshToken = authStorage.get(StorageKey.REFRESH_TOKEN.key)

                val refreshResponseHttp = client.post {
                    val refreshTokenUrl =
                        pluginConfig.refreshTokenUrl ?: throw IllegalStateException("Refresh token URL not set")
                    url(Url(refreshTokenUrl))
                    setBody(
                        mapOf("refreshToken" to refreshToken),
                    )
                }

                if (refreshResponseHttp.status == HttpStatusCode.Unauthorized) {
                    Napier.e("Token refresh failed\u2026")
                    throw IllegalStateException("Token refresh failed")
                }

                Napier.e("Tokens refreshed\u2026")

                val refreshResponse = refreshResponseHttp.body<Session>()

                // Both tokens are saved before sending, so requests waiting on the lock see the
                // new access token when they compare it.
                authStorage.save(StorageKey.TOKEN.key, refreshResponse.accessToken)
                authStorage.save(StorageKey.REFRESH_TOKEN.key, refreshResponse.refreshToken)

                // This copies the original request, including its execution context, so that the
                // Authorization header can be set on the copy.
                val request = HttpRequestBuilder().apply {
                    takeFromWithExecutionContext(originalRequest)
                }

                request.headers.set("Authorization", "Bearer ${refreshResponse.accessToken}")

                // The send happens inside withLock, so the lock is released only after this
                // request completes.
                return@on proceed(request)
            }

            val request = HttpRequestBuilder().apply {
                takeFromWithExecutionContext(originalRequest)
            }

            // Storage is read again instead of reusing the token read above, so a request that
            // waited on another refresh uses the refreshed token.
            request.headers.set("Authorization", "Bearer ${authStorage.get(StorageKey.TOKEN.key)}")

            proceed(request)
        }
    }

class CheckTokenPluginConfig {
    /**
     * If this is left null, the first request that is not ignored throws.
     */
    var authStorage: LocalStorage? = null
    /**
     * If this is left null, a request throws only when its token has expired.
     */
    var refreshTokenUrl: String? = null
    // Urls sent without a token
    var ignore: (String) -> Boolean = { false }
}

fun HttpClientConfig<*>.installHasuraAuth(authStorage: LocalStorage) {
    // With this set, non-2xx responses throw, including those from the refresh post.
    this.expectSuccess = true

    this.install(CheckTokenPlugin) {
        this.authStorage = authStorage
        this.refreshTokenUrl = "$hasuraAuthEndpoint/token"
        // Matching ignores case but needs the whole string to be equal, so a URL with a query
        // string or a trailing slash still goes through the token check.
        this.ignore = { url ->
            url.equals("$hasuraAuthEndpoint/token", true) ||
                    url.equals("$hasuraAuthEndpoint/signup/email-password", true) ||
                    url.equals("$hasuraAuthEndpoint/signin/email-password", true) ||
                    url.equals("$hasuraAuthEndpoint/token/verify", true) ||
                    url.equals("$hasuraAuthEndpoint/user/password/reset", true) ||
                    url.equals("$hasuraAuthEndpoint/user/password", true)
        }
    }

    this.install(ContentNegotiation) {
        // This is the same parser as the claim decoding, and it also serializes the refresh
        // request body and reads the Session response.
        json(jsonParser)
    }
}
