package data.dao

import data.models.BearerInformations
import data.models.LocalStorage
import data.models.StorageKey
import io.github.aakira.napier.Napier
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import utils.GraphqlSimpleClient
import utils.jsonParser

class HasuraOperation(
    private val graphqlClient: GraphqlSimpleClient,
    private val localStorage: LocalStorage
) {
    /**
     * Delete the current user, identified by the user id in the bearer token
     */
    suspend fun deleteUser(): Boolean {
        try {
            val profile = getProfileFromBearer()
            // ${"\$"} yields a literal dollar sign, since raw strings cannot escape it.
            val query = """
mutation DeleteUser(${"\$"}id: uuid!) {
  deleteUser(id: ${"\$"}id) {
    id
  }
}
"""
            // A missing profile or user id throws at the !! before any request is sent, and the
            // catch turns that into false.
            graphqlClient.execute<Map<String, Map<String, String>>>(
                query,
                "id" to profile?.claims?.userId!!
            )
            return true
        } catch (e: Throwable) {
            Napier.e("${e.message}")
        }
        return false
    }

    // Decodes the payload part of the stored JWT without verifying its signature
    @OptIn(ExperimentalEncodingApi::class)
    fun getProfileFromBearer(): BearerInformations? {
        val token = localStorage.get(StorageKey.TOKEN.key)
        return try {
            val parts = token.split(".")
            // Anything but three dot-separated segments returns null without logging.
            if (parts.size != 3) return null
            val payload = parts[1]
            // Padding is optional because JWT segments usually omit trailing '='.
            val decodedPayload =
                Base64.Default.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(payload)
            val json = decodedPayload.decodeToString()
            jsonParser.decodeFromString<BearerInformations>(json)
        } catch (e: Exception) {
            Napier.e("${e.message}")
            null
        }
    }
}
