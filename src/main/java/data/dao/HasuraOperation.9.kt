package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import data.models.configuration.ConfigurationTemplateResponse
import data.models.configuration.TemplateConfiguration

import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow

import utils.GraphqlAnswer
import utils.GraphqlQuery
import utils.GraphqlSimpleClient

class HasuraOperation(
    private val graphqlClient: GraphqlSimpleClient,
    private val templatePersistOperation: PersistOperation<TemplateConfiguration>,
) {
    fun getTemplateConfiguration(): Flow<List<TemplateConfiguration>> {
        try {

            // The cached list is emitted first, then the network list. With debounce(200), if the
            // network answer arrives within 200 ms, only the fresh list reaches the collector.
            // Exceptions raised inside this body surface when the flow is collected.
            return flow<List<TemplateConfiguration>> {
                //Emit the models from the localStorage
                emit(templatePersistOperation.getAll())

                // ${'$'} writes a literal dollar sign into the raw string, as GraphQL variables
                // need.
                val query = """
query(${'$'}minVersion: Int) {
  camera_configuration(where: {minVersion: {_eq: ${'$'}minVersion}}) {
    id
    name
    systemConfiguration
    configuration
    companyId
    userId
  }
}"""

                // Only templates whose minVersion exactly equals this build's model version are
                // fetched.
                val variables = graphqlClient.queryVariables(
                    "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                )
                if (graphqlClient.verbose) {
                    Napier.d("Executing GraphQL query: $query with variables: $variables")
                }

                val httpResponse = graphqlClient.client.prepareRequest {
                    method = HttpMethod.Post
                    url(graphqlClient.hasuraEndpoint)
                    contentType(ContentType.Application.Json)
                    setBody(GraphqlQuery(query, variables))
                }

                val response: HttpResponse = httpResponse.execute()
                val responseBody = response.body<GraphqlAnswer<ConfigurationTemplateResponse>>()
                if (graphqlClient.verbose) {
                    Napier.d("GraphQL response: $responseBody")
                }

                // If data is present, errors are tolerated and the data is used. If data is null,
                // the next step throws regardless.
                if (responseBody.errors.isNotEmpty() && graphqlClient.throwOnError && responseBody.data == null) {
                    throw Exception("Error in GraphQL query: ${responseBody.errors}")
                }

                val templates = responseBody.data?.configurations
                    ?: throw Exception("Error in GraphQL query: ${responseBody.errors}")

                //Save the models in the localStorage
                templatePersistOperation.addAll(templates)

                emit(templates)
            }.debounce(200)
        } catch (t: Throwable) {
            Napier.e(t.message.toString())

            return flow<List<TemplateConfiguration>> {
                emit(templatePersistOperation.getAll())
            }
        }
    }

    /**
     * Reads local storage only, so this returns null until a fetch has stored the template.
     */
    suspend fun getTemplateConfigurationById(id: String): TemplateConfiguration? {
        val templates = templatePersistOperation.getAll()

        return templates.find { it.id == id }
    }
}
