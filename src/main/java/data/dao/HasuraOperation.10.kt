package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import data.models.camera.AllCameraConfiguration
import data.models.configuration.CreateConfigurationResponse
import data.models.configuration.TemplateConfigurationId
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import utils.GraphqlAnswer
import utils.GraphqlQuery
import utils.GraphqlSimpleClient
import utils.jsonParser

class HasuraOperation(
    private val graphqlClient: GraphqlSimpleClient,
) {

    /**
     * Create new Tamplate Configuration, return the Id
     */
    suspend fun createNewTemplateConfiguration(
        name: String,
        companyId: String? = null,
        configuration: AllCameraConfiguration,
    ): TemplateConfigurationId {
        // The ${"$"} pieces put literal dollar signs into the raw string, so GraphQL variable
        // names aren't read as Kotlin string templates.
        val query = """
mutation(${"$"}configuration: jsonb!, ${"$"}name: String!, ${"$"}companyId: uuid, ${"$"}minVersion: Int) {
  insert_camera_configuration_one(object: {configuration: ${"$"}configuration, name: ${"$"}name, companyId: ${"$"}companyId, minVersion: ${"$"}minVersion}) {
    id
  }
}"""

        // The companyId variable is only sent when a company is given
        val variables = if (companyId != null) {
            // The configuration is encoded to a JsonElement to fill the jsonb variable, and
            // minVersion records the build's configuration model version.
            graphqlClient.queryVariables("name" to name,
                "companyId" to companyId,
                "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                "configuration" to jsonParser.encodeToJsonElement(AllCameraConfiguration.serializer(), configuration))
        } else {
            // Without a company, companyId is left out of the variables entirely.
            graphqlClient.queryVariables("name" to name,
                "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                "configuration" to jsonParser.encodeToJsonElement(AllCameraConfiguration.serializer(), configuration))
        }
        if (graphqlClient.verbose) {
            // Verbose logging prints the whole encoded configuration.
            Napier.d("Executing GraphQL query: $query with variables: $variables")
        }

        // Execute the query
        val answer: GraphqlAnswer<CreateConfigurationResponse> = graphqlClient.client.post(graphqlClient.hasuraEndpoint) {
            contentType(ContentType.Application.Json)
            setBody(GraphqlQuery(query, variables))
        }.body()

        if (graphqlClient.verbose) {
            Napier.d("GraphQL response: $answer")
        }

        // Handle error if exists
        if (answer.errors.isNotEmpty() && graphqlClient.throwOnError && answer.data == null) {
            // This throws only when throwOnError is set and no data came back. Otherwise the
            // return below still throws whenever data or response is null, so errors are ignored
            // only when an id is returned.
            throw Exception("Error in GraphQL query: ${answer.errors}")
        }

        // Return data field from response
        return answer.data?.response ?: throw Exception("Error in GraphQL query: ${answer.errors}")
    }

}
