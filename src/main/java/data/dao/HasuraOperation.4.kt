package data.dao

import data.models.AuthResponse
import data.models.LocalStorage
import data.models.ResponseBodyError
import data.models.StorageKey
import data.models.UserHasura
import data.models.UserQueryResponse
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import utils.GraphqlAnswer
import utils.GraphqlQuery
import utils.GraphqlSimpleClient

class HasuraOperation {
    private val graphqlClient = GraphqlSimpleClient(verbose = true)

    private val localStorage = LocalStorage()

    private suspend fun handleAuthResponse(response: HttpResponse) : Boolean{
        if (response.status.isSuccess()){
            val data: AuthResponse = response.body()
            // The response carries session tokens, so only its arrival is logged
            Napier.i("Auth response received")
            localStorage.save(StorageKey.TOKEN.key, data.session.accessToken)
            localStorage.save(StorageKey.REFRESH_TOKEN.key, data.session.refreshToken)

            return true
        } else {
            // A failed status is surfaced as an exception carrying the server's error text.
            val error = response.body<ResponseBodyError>()
            throw Exception(error.error)
        }
    }

    suspend fun getHasuraProfile(): UserHasura? {
        return try {
            // A missing bearer profile or userId claim returns null without sending a request.
            val bearerInformations = getProfileFromBearer() ?: return null
            val userId = bearerInformations.claims?.userId ?: return null
            // ${'$'} puts a literal dollar sign in the raw string, so Kotlin does not treat the
            // GraphQL variable $id as a template.
            val query = """
query(${'$'}id: uuid!) {
  users(where: {id: {_eq: ${'$'}id}}) {
        id
        email
        profiles {
          company {
            name
          }
        }
    }
}"""
            val variables = graphqlClient.queryVariables("id" to userId)

            if (graphqlClient.verbose) {
                Napier.d("Executing GraphQL query: $query with variables: $variables")
            }

            val response: GraphqlAnswer<UserQueryResponse> = graphqlClient.client.post(graphqlClient.hasuraEndpoint) {
                contentType(ContentType.Application.Json)
                setBody(GraphqlQuery(query, variables))
            }.body()

            if (graphqlClient.verbose) {
                Napier.d("GraphQL response: $response")
            }

            // Errors only throw here when data is null; if data is present, any errors are ignored
            // and the result is still used.
            if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                throw Exception("Error in GraphQL query: ${response.errors}")
            }

            val data = response.data
                ?: throw Exception("Error in GraphQL query: ${response.errors}")

            // Null when no user row matches the id.
            return data.users.firstOrNull()

        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            null
        }
    }
}
