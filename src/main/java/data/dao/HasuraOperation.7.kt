package data.dao

import data.models.update.AvailableImageBin
import data.models.update.Bxt5FirmwaresQueryResponse
import data.models.update.FirmwaresQueryResponse
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import utils.GraphqlAnswer
import utils.GraphqlQuery
import utils.GraphqlSimpleClient

/**
 * Reads firmware lists over GraphQL through the shared client, which supplies the HTTP client,
 * endpoint, variables and the verbose and throwOnError flags.
 */
class HasuraOperation(private val graphqlClient: GraphqlSimpleClient) {

    // Fetches the ten newest camera firmware images.
    suspend fun getAvailableCameraImages(): List<AvailableImageBin> {
        // Descending id order with limit 10 keeps only the ten highest ids; the list comes back in
        // that order.
        val query = """

            query {
              camera_firmware(limit: 10, order_by: {id: desc}) {
                id
                file_id
                version_string
                changelog
                current_to_use
              }
            }""".trimIndent()
        val variables = graphqlClient.queryVariables()
        if (graphqlClient.verbose) {
            Napier.d("Executing GraphQL query: $query with variables: $variables")
        }
        val result = graphqlClient.client.post {
            url(graphqlClient.hasuraEndpoint)
            contentType(ContentType.Application.Json)
            setBody(GraphqlQuery(query, variables))
        }.body<GraphqlAnswer<FirmwaresQueryResponse>>()
        if (graphqlClient.verbose) {
            Napier.d("GraphQL response: $result")
        }
        // Errors alone never throw here; this branch fires only when data is also missing.
        if (result.errors.isNotEmpty() && graphqlClient.throwOnError && result.data == null) {
            throw Exception("Error in GraphQL query: ${result.errors}")
        }
        // A missing data field always ends in an exception; when data is present, any reported
        // errors are dropped and the list is returned.
        val data = result.data ?: throw Exception("Error in GraphQL query: ${result.errors}")
        return data.firmwares
    }

    // Fetches the ten newest BXT5 firmware images.
    suspend fun getAvailableBXT5Images(): List<AvailableImageBin> {
        val query = """

            query {
              bxt5_firmware(limit: 10, order_by: {id: desc}) {
                id
                file_id
                version_string
                changelog
                current_to_use
              }
            }""".trimIndent()
        val variables = graphqlClient.queryVariables()
        if (graphqlClient.verbose) {
            Napier.d("Executing GraphQL query: $query with variables: $variables")
        }
        val result = graphqlClient.client.post {
            url(graphqlClient.hasuraEndpoint)
            contentType(ContentType.Application.Json)
            setBody(GraphqlQuery(query, variables))
        }.body<GraphqlAnswer<Bxt5FirmwaresQueryResponse>>()
        if (graphqlClient.verbose) {
            Napier.d("GraphQL response: $result")
        }
        // Same error handling as the camera query.
        if (result.errors.isNotEmpty() && graphqlClient.throwOnError && result.data == null) {
            throw Exception("Error in GraphQL query: ${result.errors}")
        }
        val data = result.data ?: throw Exception("Error in GraphQL query: ${result.errors}")
        return data.firmwares
    }
}
