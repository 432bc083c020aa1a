package data.dao

import data.models.Feedback
import data.models.LocalStorage
import data.models.configuration.CameraSharingCodeShareCode
import data.models.configuration.TemplateConfiguration
import data.models.getTemporaryEmail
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
import utils.tryOnlySuspend

class HasuraOperation(
    private val graphqlClient: GraphqlSimpleClient,
    private val localStorage: LocalStorage,
    private val feedbackPersistOperation: PersistOperation<Feedback>,
    private val templatePersistOperation: PersistOperation<TemplateConfiguration>
) {
    /**
     * Generates a share code for a given template ID.
     * @param templateId The ID of the template to generate a share code for.
     * @return The generated share code, or an empty string if an error occurs.
     */
    suspend fun generateCodeForTemplate(templateId: String): String {
        return try {
            val query = "\nmutation(\$templateId: String!) {\n  generate_share_code_for_camera_configuration(templateId: \$templateId) {\n    template {\n        shareCode\n    }\n  }\n}\n"
            val variables = graphqlClient.queryVariables("templateId" to templateId)
            if (graphqlClient.verbose) {
                Napier.d("Executing GraphQL query: $query with variables: $variables")
            }
            val response = graphqlClient.client.post {
                url(graphqlClient.hasuraEndpoint)
                contentType(ContentType.Application.Json)
                setBody(GraphqlQuery(query, variables))
            }.body<GraphqlAnswer<CameraSharingCodeShareCode>>()
            if (graphqlClient.verbose) {
                Napier.d("GraphQL response: $response")
            }
            // Errors only reach this throw when data is null, and they are thrown only if
            // throwOnError is set; when data is present, errors are ignored and the share code is
            // still read.
            if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                throw Exception("Error in GraphQL query: ${response.errors}")
            }
            // Null data always throws here, even with throwOnError off, so the catch below turns
            // it into "".
            val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
            // An empty template list or a null shareCode also yields "".
            data.generateShareCodeForCameraConfiguration.template.firstOrNull()?.shareCode ?: ""
        } catch (e: Throwable) {
            // Any failure here, including the request and body decoding, is logged and returned as
            // "" instead of being rethrown.
            Napier.e(e.message.toString())
            ""
        }
    }

    suspend fun clear() {
        // Each store is cleared in its own tryOnlySuspend block, and localStorage.clear() sits
        // outside both.
        tryOnlySuspend {
            feedbackPersistOperation.clear()
        }
        tryOnlySuspend {
            templatePersistOperation.clear()
        }
        localStorage.clear()
    }

    fun getTemporaryEmail(): String {
        return localStorage.getTemporaryEmail()
    }
}
