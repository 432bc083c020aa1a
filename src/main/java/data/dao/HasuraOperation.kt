package data.dao

import data.models.Feedback
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.configuration.TemplateConfiguration
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import models.RegisterAccount
import unnamed.hasuraAuthEndpoint
import utils.GraphqlSimpleClient

class HasuraOperation(
    private val hasuraClient: HttpClient,
    private val graphqlClient: GraphqlSimpleClient,
    private val localStorage: LocalStorage,
    private val feedbackPersistOperation: PersistOperation<Feedback>,
    private val templatePersistOperation: PersistOperation<TemplateConfiguration>,
) {
    suspend fun login(username: String, password: String): Boolean {
        return try {
            val response = hasuraClient.post {
                url(hasuraAuthEndpoint + "/signin/email-password")
                contentType(ContentType.Application.Json)
                // The username is sent as the email field.
                setBody(mapOf("email" to username, "password" to password))
            }
            handleAuthResponse(response)
        } catch (e: Exception) {
            // Any failure, whether network or credentials, is logged and returned as false, so
            // callers cannot tell the two apart. toString turns a null message into text instead
            // of failing.
            Napier.e(e.message.toString())
            false
        }
    }

    suspend fun register(
        username: String,
        password: String,
        company: String,
    ): RegisterResponse {
        return try {
            val response = hasuraClient.post {
                url(hasuraAuthEndpoint + "/signup/email-password")
                contentType(ContentType.Application.Json)
                setBody(
                    RegisterAccount.create(
                        username,
                        password,
                        company,
                    )
                )
            }
            handleAuthResponse(response)
            // Success is returned whenever the request and handleAuthResponse finish without
            // throwing; only a thrown exception leads to the other two results.
            return RegisterResponse.SUCCESS
        } catch (e: Exception) {
            // The auth service reports an existing account through the error message
            if (e.message.toString().contains("email-already-in-use"))
                RegisterResponse.EMAIL_ALREADY_EXISTS
            else {
                RegisterResponse.ERROR
            }
        }
    }
}
