package data.dao

import data.models.configuration.DeleteConfigurationResponse
import data.models.configuration.TemplateCloneConfigurationId
import data.models.configuration.TemplateConfigurationId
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

class HasuraOperation(
    private val apiKey: Lazy<String?>,
    private val backupProxyingEndpoint: Lazy<String?>,
    private val hasuraEndpoint: Lazy<String?>,
    private val serverEndpoint: Lazy<String?>,
    config: HasuraSimpleClientConfig,
) {

    private val graphqlClient = GraphqlSimpleClient(
        config.verbose,
        config.httpClient,
        hasuraEndpoint,
        apiKey,
        config.throwOnError,
    )

    /**
     * Unlike cloneTemplateByShareCode, failures here propagate to the caller as exceptions instead
     * of becoming null.
     */
    suspend fun deleteTemplateConfiguration(id: String): TemplateConfigurationId? {
        // ${'$'} puts a literal dollar sign into the raw string, so the GraphQL variable is not
        // read as Kotlin interpolation.
        val graphqlOperation = """
mutation(${'$'}id: uuid!) {
  delete_camera_configuration_by_pk(id: ${'$'}id) {
    id
  }
}"""

        val variables = graphqlClient.queryVariables("id" to id)
        if (graphqlClient.verbose) {
            Napier.d("Executing GraphQL query: $graphqlOperation with variables: $variables")
        }
        val response = graphqlClient.client.post {
            url(graphqlClient.hasuraEndpoint)
            contentType(ContentType.Application.Json)
            setBody(GraphqlQuery(graphqlOperation, variables))
        }.body<GraphqlAnswer<DeleteConfigurationResponse>>()
        if (graphqlClient.verbose) {
            Napier.d("GraphQL response: $response")
        }
        // Errors that come alongside non-null data never throw and are dropped, and the data is
        // returned.
        if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
            throw Exception("Error in GraphQL query: ${response.errors}")
        }
        // A response without data is always an error
        val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
        return data.response
    }

    suspend fun cloneTemplateByShareCode(shareCode: String): String? {
        val graphqlOperation = """
mutation cloneThatCode(${'$'}shareCode: String = "") {
  clone_camera_configuration_by_share_code(shareCode: ${'$'}shareCode) {
    templateId
  }
}
"""

        try {
            // The share code is uppercased first, so codes typed in lowercase are sent in
            // uppercase form.
            val variables = graphqlClient.queryVariables("shareCode" to shareCode.uppercase())
            if (graphqlClient.verbose) {
                Napier.d("Executing GraphQL query: $graphqlOperation with variables: $variables")
            }
            val response = graphqlClient.client.post {
                url(graphqlClient.hasuraEndpoint)
                contentType(ContentType.Application.Json)
                setBody(GraphqlQuery(graphqlOperation, variables))
            }.body<GraphqlAnswer<TemplateCloneConfigurationId>>()
            if (graphqlClient.verbose) {
                Napier.d("GraphQL response: $response")
            }
            if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                throw Exception("Error in GraphQL query: ${response.errors}")
            }
            val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
            return data.result.templateId
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            return null
        }
    }
}
