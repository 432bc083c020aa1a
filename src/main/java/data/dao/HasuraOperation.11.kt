package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import data.models.camera.AllCameraConfiguration
import data.models.configuration.TemplateConfigurationId
import data.models.configuration.UpdateConfigurationResponse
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
import utils.jsonParser

/**
 * Sends Hasura GraphQL mutations through the shared client, using its HTTP client, endpoint and
 * verbose/throwOnError flags.
 */
class HasuraOperation(private val graphqlClient: GraphqlSimpleClient) {
    /**
     * Overwrites name, companyId, configuration and minVersion on the camera_configuration row
     * whose primary key is id.
     */
    suspend fun updateTemplateConfiguration(
        id: String,
        name: String,
        companyId: String?,
        configuration: AllCameraConfiguration
    ): TemplateConfigurationId? {
        // ${'$'} puts a literal dollar sign in the raw string, since a bare $ would start a Kotlin
        // template.
        val query = """
mutation(${'$'}id: uuid!, ${'$'}configuration: jsonb!, ${'$'}name: String!, ${'$'}companyId: uuid, ${'$'}minVersion: Int) {
  update_camera_configuration_by_pk(pk_columns: {id: ${'$'}id}, _set: {configuration: ${'$'}configuration, name: ${'$'}name, companyId: ${'$'}companyId, minVersion: ${'$'}minVersion}) {
    id
  }
}"""
        // The companyId variable is only sent when a company is given.
        val pairs = (if (companyId != null) listOf(
            "id" to id,
            "name" to name,
            "companyId" to companyId,
            "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
            "configuration" to jsonParser.encodeToJsonElement(
                AllCameraConfiguration.serializer(),
                configuration
            ),
        ) else listOf(
            "id" to id, "name" to name,
            "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
            "configuration" to jsonParser.encodeToJsonElement(
                AllCameraConfiguration.serializer(),
                configuration
            )
        )).toTypedArray()
        val variables = graphqlClient.queryVariables(*pairs)
        if (graphqlClient.verbose) {
            // Logs the whole encoded configuration, so this only runs in verbose mode.
            Napier.d("Executing GraphQL query: $query with variables: $variables")
        }
        val response = graphqlClient.client.post {
            url(graphqlClient.hasuraEndpoint)
            contentType(ContentType.Application.Json)
            setBody(GraphqlQuery(query, variables))
        }.body<GraphqlAnswer<UpdateConfigurationResponse>>()
        if (graphqlClient.verbose) {
            Napier.d("GraphQL response: $response")
        }
        if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
            throw Exception("Error in GraphQL query: ${response.errors}")
        }
        // A null data always throws, even when throwOnError is false; errors that arrive alongside
        // non-null data are ignored.
        val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
        return data.response
    }

}
