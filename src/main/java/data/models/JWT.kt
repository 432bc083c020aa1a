/*
 * Decodes the access token's time fields and its claims.
 */
package data.models

import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Issue and expiry times (epoch seconds) of an access token.
 */
@Serializable
data class JWT(
    val iat: Long,
    val exp: Long,
) {
    /**
     * A token whose exp equals the current second already counts as expired.
     */
    fun isExpired(): Boolean = exp <= Clock.System.now().epochSeconds
}

/**
 * Payload of the access token, read without verifying its signature.
 */
@Serializable
data class BearerInformations(
    @SerialName("https://hasura.io/jwt/claims") val claims: BearerClaims,
)

/**
 * Claims under the Hasura namespace. companyId stays null when the token carries none.
 */
@Serializable
data class BearerClaims(
    @SerialName("x-hasura-user-id") val userId: String,
    @SerialName("x-hasura-default-role") val defaultRole: String,
    @SerialName("x-hasura-company-id") val companyId: String? = null,
)
