package data.dao

import data.models.Feedback
import data.queries.feedbackMutation
import io.github.aakira.napier.Napier
import io.github.xxfast.kstore.extensions.getOrEmpty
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
    private val graphqlClient : GraphqlSimpleClient,
    private val feedbackPersistOperation: PersistOperation<Feedback>,
) {
    /**
     * Try to process all awaiting feedback
     */
    suspend fun processAwaitingFeedback() {
        // Try to process all awaiting feedback
        try {
            // An empty store yields an empty list, so nothing is posted.
            val feedbacks = feedbackPersistOperation.store.getOrEmpty()
            Napier.i("Processing ${feedbacks.size} feedbacks")
            feedbacks.forEach { feedback ->
                // Only feedback that was sent successfully is removed from the store
                var sent = false
                try {
                    val query = feedbackMutation
                    val variables = graphqlClient.queryVariables(
                        "question2Rating" to feedback.question2Rating,
                        "question3Rating" to feedback.question3Rating,
                        "comment" to feedback.comment,
                        "satisfaction" to feedback.satisfaction.toString(),
                    )
                    if (graphqlClient.verbose) {
                        Napier.d("Executing GraphQL query: $query with variables: $variables")
                    }
                    val response = graphqlClient.client.post {
                        url(graphqlClient.hasuraEndpoint)
                        contentType(ContentType.Application.Json)
                        setBody(GraphqlQuery(query, variables))
                    }.body<GraphqlAnswer<Map<String, Map<String, String>>>>()
                    if (graphqlClient.verbose) {
                        Napier.d("GraphQL response: $response")
                    }
                    if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                        throw Exception("Error in GraphQL query: ${response.errors}")
                    }
                    // Only a null data field counts as failure; a response carrying data is
                    // treated as sent even when errors is non-empty, whatever throwOnError says.
                    if (response.data == null) {
                        throw Exception("Error in GraphQL query: ${response.errors}")
                    }
                    sent = true
                } catch (e : Throwable) {
                    Napier.e("${e.message}")
                }
                // Removal sits outside the inner try, so a failing remove reaches the outer catch
                // and skips the rest of the loop.
                if (sent) {
                    feedbackPersistOperation.remove(feedback)
                }
            }
        } catch (e : Throwable) {
            Napier.e("${e.message}")
        }
    }
}
