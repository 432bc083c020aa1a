/*
 * Sends GraphQL queries as JSON POST requests to one endpoint and decodes each reply into a typed
 * answer. execute turns the vararg pairs into JSON values through queryVariables, wraps them with
 * the query text in GraphqlQuery, posts that and decodes GraphqlAnswer<T>. The options set is read
 * once, at construction, into two flags, and VERBOSE logs both the request and the response. Data
 * is returned whenever it is present, even alongside errors, and a reply without data ends in an
 * exception.
 */
package utils

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

enum class GraphqlOptions {
    THROW_ON_ERROR,
    VERBOSE,
}

@Serializable
data class GraphqlQuery(
    val query: String,
    val variables: Map<String, JsonElement>,
)

/**
 * Body of a GraphQL answer; a failed operation comes with errors and no data.
 */
@Serializable
data class GraphqlAnswer<T>(
    val data: T? = null,
    val errors: List<JsonElement> = emptyList(),
)

class GraphqlSimpleClient(
    val client: HttpClient,
    val hasuraEndpoint: String,
    options: Set<GraphqlOptions> = emptySet()
) {
    val throwOnError = options.contains(GraphqlOptions.THROW_ON_ERROR)
    val verbose = options.contains(GraphqlOptions.VERBOSE)
    /**
     * T is reified so that body<GraphqlAnswer<T>>() still knows the element type at runtime, and
     * being public inline means this body may only use public members of the class.
     */
    suspend inline fun <reified T> execute(
        query: String,
        vararg variables: Pair<String, Any?>
    ): T {
        val queryVars = queryVariables(*variables)
        if (verbose)
            Napier.d("Executing GraphQL query: $query with variables: $queryVars")
        val response =
            client.post(hasuraEndpoint) {
                contentType(ContentType.Application.Json)
                setBody(GraphqlQuery(query, queryVars))
            }.body<GraphqlAnswer<T>>()

        if (verbose)
            Napier.d("GraphQL response: $response")

        // A reply with both data and errors passes both checks and returns its data.
        if (response.errors.isNotEmpty() && throwOnError && response.data == null)
            throw Exception("Error in GraphQL query: ${response.errors}")

        return response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
    }

    /**
     * Null values and any other type, such as a List, reach the else branch and throw, and a key
     * passed twice keeps its last value, as associate does.
     */
    fun queryVariables(vararg pairs: Pair<String, Any?>): Map<String, JsonElement> {
        return pairs.associate { (key, value) ->
            val jsonValue = when (value) {
                is Number -> JsonPrimitive(value)
                is String -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                is JsonElement -> value
                else -> throw Exception("Unsupported type for variable: $value. Use Number, String, Boolean or JsonElement. To encode custom type you can use jsonParser.encodeToJsonElement(Feedback.serializer(), Feedback()")
            }
            key to jsonValue
        }
    }

}
