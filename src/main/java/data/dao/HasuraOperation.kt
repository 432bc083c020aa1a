/*
 * Signs users in, up and out against an auth service over HTTP, and runs the backend's GraphQL
 * queries and mutations. The access and refresh tokens are the shared state: handleAuthResponse
 * and refreshToken write them to localStorage, and checkLoginValidity, locallyValidateJWTToken and
 * getProfileFromBearer read them back. Two PersistOperation stores serve as local caches. One
 * holds feedback waiting to be sent; the other holds configuration templates, which
 * getTemplateConfiguration refreshes and getTemplateConfigurationById reads. Most GraphQL methods
 * follow one pattern: build the query and variables, post them to graphqlClient.hasuraEndpoint,
 * decode a GraphqlAnswer and treat missing data as an error. Failure handling differs between
 * methods: some return false, null or an empty string, and others let the exception reach the
 * caller.
 */
package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import com.mohamedrejeb.calf.io.KmpFile
import data.models.AuthResponse
import data.models.BearerInformations
import data.models.Feedback
import data.models.JWT
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.ResetPassword
import data.models.ResponseBodyError
import data.models.Session
import data.models.StorageKey
import data.models.UserHasura
import data.models.UserQueryResponse
import data.models.camera.AllCameraConfiguration
import data.models.configuration.CameraSharingCodeShareCode
import data.models.configuration.ConfigurationTemplateResponse
import data.models.configuration.CreateConfigurationResponse
import data.models.configuration.DeleteConfigurationResponse
import data.models.configuration.TemplateCloneConfigurationId
import data.models.configuration.TemplateConfiguration
import data.models.configuration.TemplateConfigurationId
import data.models.configuration.UpdateConfigurationResponse
import data.models.getTemporaryEmail
import data.models.saveLastVersionOfFirmware
import data.models.saveTemporaryEmail
import data.models.update.AvailableImageBin
import data.models.update.Bxt5FirmwaresQueryResponse
import data.models.update.FirmwaresQueryResponse
import data.models.update.LastFirmwareVersion
import data.queries.feedbackMutation
import io.github.aakira.napier.Napier
import io.github.xxfast.kstore.extensions.getOrEmpty
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.copyAndClose
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import models.RegisterAccount
import unnamed.firmwareEndpoint
import unnamed.hasuraAuthEndpoint
import utils.GraphqlAnswer
import utils.GraphqlQuery
import utils.GraphqlSimpleClient
import utils.fileSaver
import utils.jsonParser
import utils.tryOnlySuspend

/**
 * Sign-in, session and account calls to the auth service, and the GraphQL operations of the
 * backend (profile, feedback, firmware images, configuration templates).
 *
 * Sends Hasura GraphQL mutations through the shared client, using its HTTP client, endpoint and
 * verbose/throwOnError flags.
 *
 * Reads firmware lists over GraphQL through the shared client, which supplies the HTTP client,
 * endpoint, variables and the verbose and throwOnError flags.
 */
class HasuraOperation(
    private val hasuraClient: HttpClient,
    private val graphqlClient: GraphqlSimpleClient,
    private val localStorage: LocalStorage,
    private val feedbackPersistOperation: PersistOperation<Feedback>,
    private val templatePersistOperation: PersistOperation<TemplateConfiguration>,
) {
    /**
     * Posts the credentials as a JSON map to the email-password sign-in route. handleAuthResponse
     * saves both tokens on a 2xx answer and throws on any other status, so rejected credentials
     * and network errors both end in the catch and give false.
     */
    suspend fun login(username: String, password: String): Boolean {
        return try {
            val response = hasuraClient.post {
                url(hasuraAuthEndpoint + "/signin/email-password")
                contentType(ContentType.Application.Json)
                setBody(mapOf("email" to username, "password" to password))
            }
            handleAuthResponse(response)
        } catch (e: Exception) {
            Napier.e(e.message.toString())
            false
        }
    }

    /**
     * Signs up through the auth service with the body from RegisterAccount.create. On success,
     * handleAuthResponse also stores the returned session tokens, so the new account is signed in
     * afterwards.
     */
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
            // handleAuthResponse either returns true or throws, so reaching this line means the
            // sign-up was accepted and both tokens were saved.
            return RegisterResponse.SUCCESS
        } catch (e: Exception) {
            // The auth service reports an existing account through the error message
            if (e.message.toString().contains("email-already-in-use"))
                RegisterResponse.EMAIL_ALREADY_EXISTS
            else {
                // Covers every other exception, including network failures and rejections whose
                // message lacks the email-already-in-use marker.
                RegisterResponse.ERROR
            }
        }
    }

    /**
     * Decides whether the stored session can still be used, cheapest check first: a local decode
     * of the access token, then a remote verify call, then a token refresh if the server answers
     * 401.
     */
    suspend fun checkLoginValidity(): Boolean {
        return try {

            val token        = localStorage[StorageKey.TOKEN.key]
            val refreshToken = localStorage[StorageKey.REFRESH_TOKEN.key]

            // A token whose payload decodes and whose iat/exp bracket the current time is accepted
            // without any network call.
            if (locallyValidateJWTToken()) {
                return true
            }

            // Reached when the local check failed, for example on an expired token. Without both
            // tokens there is nothing to verify or refresh with.
            if (token.isEmpty() || refreshToken.isEmpty()) {
                return false
            }

            val response: HttpResponse = hasuraClient.post {
                url("$hasuraAuthEndpoint/token/verify")
                contentType(ContentType.Application.Json)
                headers {
                    append("authorization" , "Bearer $token")
                }
                // Turning expectSuccess off stops a 401 or any other error status from being
                // thrown as an exception, so the branches below can inspect the status.
                expectSuccess = false
                timeout {
                    // Only the connection phase is limited, to 5 seconds. A timeout raises an
                    // exception, which the outer catch turns into true.
                    connectTimeoutMillis = 5_000
                }
            }

            // Check if the response is a 401 (Unauthorized)
            if (response.status == HttpStatusCode.Unauthorized) {
                Napier.i("Token expired")
                // The refresh result becomes the result of the whole check: true only if a new
                // Session was received and saved.
                refreshToken()
            } else if (response.status.value in 400..599) {
                Napier.e("Remote error while checking login validity")
                // Any other 4xx or 5xx status, such as 403 or 503, counts as still signed in, as
                // does any exception caught below. A 3xx or 1xx status gives false through the
                // isSuccess branch.
                true
            } else {
                // Any other status counts as valid only when it is 2xx
                response.status.isSuccess()
            }

        }catch (e:Throwable) {
            Napier.e("Exception while checking login validity")
            Napier.e(e.toString())
            true
        }
    }

    suspend fun resetPassword(
        email: String
    ): Boolean {
        return try {
            // ResetPassword.build pairs the email with the app redirect passed here before the
            // request is posted.
            val resetPassword            = ResetPassword.build(email, "bxtApp://resetPassword")
            hasuraClient.post {
                url("$hasuraAuthEndpoint/user/password/reset")
                contentType(ContentType.Application.Json)
                setBody(resetPassword)
            }
            // Runs only after the post returned without throwing, so the email is saved only for a
            // request that went out.
            saveTemporaryEmail(localStorage, email)
            true
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            false
        }
    }

    /**
     * Update the password of the user associated with the [ticket], if success log in with the new password
     * @param ticket The ticket used to identify the user
     * @param email
     * @param newPassword
     * @return Return true if the password has been updated, false otherwise
     * */
    suspend fun changePassword(
        ticket: String,
        email: String,
        newPassword: String
    ): Boolean {
        try {
            hasuraClient.post {
                url("$hasuraAuthEndpoint/user/password")
                contentType(ContentType.Application.Json)
                // With expectSuccess on, a non-2xx answer, such as a rejected ticket, throws here.
                // The method then returns false without calling login.
                expectSuccess = true
                setBody(mapOf("newPassword" to newPassword, "ticket" to ticket))
            }

            // login catches its own errors and returns false, and that result is ignored. A true
            // from this method therefore reports only that the password request succeeded.
            login(email, newPassword)

            return true
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            return false
        }
    }


    /**
     * Checks the stored access token offline. It splits the JWT into its three segments, decodes
     * the middle one into JWT and compares iat and exp with the current epoch second; the
     * signature is not checked.
     */
    fun locallyValidateJWTToken(): Boolean {
        try {
            val token: String = localStorage.get(StorageKey.TOKEN.key)
            val parts = token.split(".")

            // A value that doesn't split into exactly three dot-separated segments is rejected
            // before any decoding.
            if (parts.size != 3) return false

            val payloadPart = parts[1]
            // On décode la partie du milieu (base64url)
            val decodedPayload =
                Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(payloadPart)
                    .decodeToString()


            val payloadData =
                jsonParser.decodeFromString<JWT>(
                    decodedPayload
                )

            // Compare the `exp` et its iat for valide the token
            val now = Clock.System.now().epochSeconds
            // A token issued later than the device clock reads is rejected, which also catches a
            // device clock running behind the issuer's.
            if (payloadData.iat > now) {
                Napier.e("La date d'émission (iat) du token est dans le future : ${payloadData.iat}")
                return false
            }
            // Example: iat 1000 and exp 4600 pass at now 2000, fail at now 4600 because exp equal
            // to now counts as expired, and fail at now 900 through the iat check.
            if (payloadData.exp <= now) {
                Napier.e("Le token JWT est expiré (exp : ${payloadData.exp})")
                return false
            }

            return true
        } catch (e: Exception) {
            Napier.e(e.message.toString())
            // Any Base64 or JSON decoding exception is reported as an invalid token instead of
            // reaching the caller.
            return false
        }
    }

    /**
     * Exchanges the stored refresh token for a new Session at the token route. On a 2xx answer
     * both stored tokens are replaced. On any other status the body is decoded as
     * ResponseBodyError, its text logged and false returned.
     */
    private suspend fun refreshToken(): Boolean {
        try {
            Napier.i("Starting token refresh")
            val token: String = localStorage.get(StorageKey.REFRESH_TOKEN.key)

            val refreshResponse = hasuraClient.prepareRequest({
                method = HttpMethod.Post
                url(hasuraAuthEndpoint + "/token")
                contentType(ContentType.Application.Json)
                setBody(mapOf("refreshToken" to token))
            }).execute()


            // The status is checked first because it decides whether the body is decoded as a
            // Session or as a ResponseBodyError.
            if (refreshResponse.status.isSuccess()) {
                val session: Session = refreshResponse.call.body()
                localStorage.save(StorageKey.TOKEN.key, session.accessToken)
                // The access token is saved before the refresh token. If this second save throws,
                // the catch returns false with the new access token already stored.
                localStorage.save(
                    StorageKey.REFRESH_TOKEN.key,
                    session.refreshToken
                )
                return true
            } else {
                val error: ResponseBodyError = refreshResponse.call.body()
                Napier.e(error.error)
                return false
            }
        } catch (e: Throwable) {

            // TODO : HANDLE ERROR
            Napier.e(e.message.toString())
            // Also reached when an error body fails to decode as ResponseBodyError, so every
            // failure path yields false.
            return false
        }
    }

    /**
     * Used by login and register. On a 2xx answer it decodes an AuthResponse and saves both
     * session tokens. On any other status it throws an Exception carrying the ResponseBodyError
     * text, which register searches for email-already-in-use. When it returns, the value is always
     * true.
     */
    private suspend fun handleAuthResponse(response: HttpResponse) : Boolean{
        if (response.status.isSuccess()){
            val data: AuthResponse = response.body()
            // The response carries session tokens, so only its arrival is logged
            Napier.i("Auth response received")
            localStorage.save(StorageKey.TOKEN.key, data.session.accessToken)
            localStorage.save(StorageKey.REFRESH_TOKEN.key, data.session.refreshToken)

            return true
        } else {
            val error = response.body<ResponseBodyError>()
            throw Exception(error.error)
        }
    }

    /**
     * Loads the user row for the id found in the local token's claims, with its email and its
     * profiles' company names. Returns null when there is no decodable token or userId, when no
     * row matches, or on any exception.
     */
    suspend fun getHasuraProfile(): UserHasura? {
        return try {
            val bearerInformations = getProfileFromBearer() ?: return null
            val userId = bearerInformations.claims?.userId ?: return null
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
            // The id travels as the $id variable and not inside the query text, so the query
            // string stays constant.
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

            // The same check recurs in every GraphQL method below. Whatever throwOnError says, a
            // null data field ends in an exception carrying the errors text; when data is present,
            // any errors are ignored. Here the catch turns that exception into null.
            if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                throw Exception("Error in GraphQL query: ${response.errors}")
            }

            val data = response.data
                ?: throw Exception("Error in GraphQL query: ${response.errors}")

            // firstOrNull gives null when no user row matches the id.
            return data.users.firstOrNull()

        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            null
        }
    }

    /**
     * Delete the current user, identified by the user id in the bearer token
     */
    suspend fun deleteUser(): Boolean {
        // Uses graphqlClient.execute instead of the hand-written post used elsewhere, and ignores
        // its decoded result.
        try {
            val profile = getProfileFromBearer()
            val query = """
mutation DeleteUser(${"\$"}id: uuid!) {
  deleteUser(id: ${"\$"}id) {
    id
  }
}
"""
            // With no decodable token or no userId in its claims, the !! throws a
            // NullPointerException, which the catch turns into false.
            graphqlClient.execute<Map<String, Map<String, String>>>(
                query,
                "id" to profile?.claims?.userId!!
            )
            return true
        } catch (e: Throwable) {
            Napier.e("${e.message}")
        }
        return false
    }

    // Decodes the payload part of the stored JWT without verifying its signature
    @OptIn(ExperimentalEncodingApi::class)
    fun getProfileFromBearer(): BearerInformations? {
        // Read outside the try, so only the splitting and decoding below are covered by the catch.
        val token = localStorage.get(StorageKey.TOKEN.key)
        return try {
            val parts = token.split(".")
            // Anything other than three segments returns null before decoding.
            if (parts.size != 3) return null
            val payload = parts[1]
            // JWT segments use the URL-safe alphabet, and padding is optional because they usually
            // omit trailing '='.
            val decodedPayload =
                Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(payload)
            val json = decodedPayload.decodeToString()
            // Only the payload segment is parsed; the header and signature are never looked at.
            // Bad Base64 or JSON that doesn't match BearerInformations returns null through the
            // catch.
            jsonParser.decodeFromString<BearerInformations>(json)
        } catch (e: Exception) {
            Napier.e("${e.message}")
            null
        }
    }

    /**
     * Try to process all awaiting feedback
     */
    suspend fun processAwaitingFeedback() {
        // Try to process all awaiting feedback
        try {
            // getOrEmpty gives an empty list when nothing is stored, so an empty queue only logs a
            // count of 0.
            val feedbacks = feedbackPersistOperation.store.getOrEmpty()
            Napier.i("Processing ${feedbacks.size} feedbacks")
            // Each feedback has its own try, so one failed send doesn't stop the others. Failed
            // items stay stored for the next call.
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
                    // A null data field always counts as a failure here, whatever throwOnError is,
                    // so that feedback is not removed.
                    if (response.data == null) {
                        throw Exception("Error in GraphQL query: ${response.errors}")
                    }
                    sent = true
                } catch (e : Throwable) {
                    Napier.e("${e.message}")
                }
                if (sent) {
                    // Removal happens only after the server returned data, so a crash between
                    // sending and removing can leave an already-sent item for the next run.
                    feedbackPersistOperation.remove(feedback)
                }
            }
        } catch (e : Throwable) {
            Napier.e("${e.message}")
        }
    }

    // Fetches the ten newest camera firmware images.
    suspend fun getAvailableCameraImages(): List<AvailableImageBin> {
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
        // queryVariables is called with no pairs, because the query takes no parameters.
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
        // Nothing catches here: HTTP, decoding and GraphQL errors all reach the caller, unlike the
        // auth methods above, which return false.
        if (result.errors.isNotEmpty() && graphqlClient.throwOnError && result.data == null) {
            throw Exception("Error in GraphQL query: ${result.errors}")
        }
        val data = result.data ?: throw Exception("Error in GraphQL query: ${result.errors}")
        return data.firmwares
    }

    // Fetches the ten newest BXT5 firmware images.
    suspend fun getAvailableBXT5Images(): List<AvailableImageBin> {
        // Same request as getAvailableCameraImages; only the table queried and the response type
        // differ.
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
        if (result.errors.isNotEmpty() && graphqlClient.throwOnError && result.data == null) {
            throw Exception("Error in GraphQL query: ${result.errors}")
        }
        // As in the camera variant, any failure propagates to the caller.
        val data = result.data ?: throw Exception("Error in GraphQL query: ${result.errors}")
        return data.firmwares
    }

	/**
	 * Reads the one camera firmware flagged current_to_use, saves its version string in local
	 * storage and returns it. No exception is caught here.
	 */
	suspend fun getAndUpdateLastVersionForCameraFirmware(): String
	{
		val response = graphqlClient.execute<LastFirmwareVersion>(
			"""
    query{
        camera_firmware(limit: 1, where: {current_to_use: {_eq: true}}) {
            version_string
        }
    }
"""
		)
		// When no row is flagged, or its version is null, the fallback 1.0.0 is used, and that
		// fallback is also saved.
		val version = response.firmwares.firstOrNull()?.version ?: "1.0.0"

		//update version firmware
		saveLastVersionOfFirmware(localStorage, version)

		return version
	}

	/**
	 * Streams the file with target.fileId from the firmware endpoint into a file named after
	 * target.name in folder, reporting progress through notifyProgress as it goes.
	 */
	suspend fun downloadImage(target: AvailableImageBin, folder: KmpFile, notifyProgress: (Float) -> Unit)
	{
		// A negative value is reported before the request starts; real progress values begin above
		// zero.
		notifyProgress(-1.0f)

		val filesaverInstance = fileSaver(folder)
		filesaverInstance.filename = target.name
		// Starts at 0.03 and grows by 0.01 each time the byteWriteChannel callback runs: after 10
		// calls it is 0.13. No upper bound is applied, so after 97 calls it reaches 1.0 and keeps
		// rising if more calls come.
		var progress = 0.03f

		try
		{
			// execute with a block keeps the response open only inside that block, so the whole
			// copy must finish within it.
			hasuraClient.prepareGet("$firmwareEndpoint/v1/files/${target.fileId}").execute { response ->
				// Stream the file into the saver, reporting progress as chunks are written
				response.bodyAsChannel().copyAndClose(filesaverInstance.byteWriteChannel {
					progress += 0.01f
					notifyProgress(progress)
				})
			}
		} catch (e: Throwable)
		{
			Napier.e("Error while downloading image: ${e.message}")
			// On any failure the partial file is deleted and the exception rethrown. The finally
			// block still closes the saver after the delete, and on the success path as well.
			filesaverInstance.delete()
			throw e
		} finally
		{
			filesaverInstance.close()
		}
	}

    /**
     * Gives a cold flow. It first emits the stored template list, then fetches the templates whose
     * minVersion equals the app's CONFIGURATION_MODEL_VERSION, saves them with addAll and emits
     * them. Nothing runs until the flow is collected.
     */
    fun getTemplateConfiguration(): Flow<List<TemplateConfiguration>> {
        try {

            // The cached list is emitted first, then the network list. With debounce(200), if the
            // network answer arrives within 200 ms, only the fresh list reaches the collector.
            // Exceptions raised inside this body surface when the flow is collected, in catch below.
            return flow<List<TemplateConfiguration>> {
                //Emit the models from the localStorage
                emit(templatePersistOperation.getAll())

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

                // The filter uses _eq, so only templates built for exactly this model version are
                // returned, not older ones.
                val variables = graphqlClient.queryVariables(
                    "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                )
                if (graphqlClient.verbose) {
                    Napier.d("Executing GraphQL query: $query with variables: $variables")
                }

                val statement = graphqlClient.client.prepareRequest {
                    method = HttpMethod.Post
                    url(graphqlClient.hasuraEndpoint)
                    contentType(ContentType.Application.Json)
                    setBody(GraphqlQuery(query, variables))
                }

                val response: HttpResponse = statement.execute()
                val responseBody = response.body<GraphqlAnswer<ConfigurationTemplateResponse>>()
                if (graphqlClient.verbose) {
                    Napier.d("GraphQL response: $responseBody")
                }

                if (responseBody.errors.isNotEmpty() && graphqlClient.throwOnError && responseBody.data == null) {
                    throw Exception("Error in GraphQL query: ${responseBody.errors}")
                }

                val templates = responseBody.data?.configurations
                    ?: throw Exception("Error in GraphQL query: ${responseBody.errors}")

                //Save the models in the localStorage
                templatePersistOperation.addAll(templates)

                emit(templates)
            }.debounce(200).catch { t ->
                // A failed fetch falls back to the cached list.
                Napier.e(t.message.toString())
                // Also catches failures from addAll. If getAll itself throws here, that exception
                // goes on to the collector.
                emit(templatePersistOperation.getAll())
            }
        } catch (t: Throwable) {
            Napier.e(t.message.toString())

            return flow<List<TemplateConfiguration>> {
                // This fallback flow emits the cached list once and makes no network request.
                emit(templatePersistOperation.getAll())
            }
        }
    }

    /**
     * Searches only the local template store, with no network call. Templates created or updated
     * through this class reach that store only when a later getTemplateConfiguration fetch saves
     * them; an unknown id gives null.
     */
    suspend fun getTemplateConfigurationById(id: String): TemplateConfiguration? {
        val templates = templatePersistOperation.getAll()

        return templates.find { it.id == id }
    }

    /**
     * Create new Tamplate Configuration, return the Id
     */
    suspend fun createNewTemplateConfiguration(
        name: String,
        companyId: String? = null,
        configuration: AllCameraConfiguration,
    ): TemplateConfigurationId {
        val query = """
mutation(${"$"}configuration: jsonb!, ${"$"}name: String!, ${"$"}companyId: uuid, ${"$"}minVersion: Int) {
  insert_camera_configuration_one(object: {configuration: ${"$"}configuration, name: ${"$"}name, companyId: ${"$"}companyId, minVersion: ${"$"}minVersion}) {
    id
  }
}"""

        // The companyId variable is only sent when a company is given
        val variables = if (companyId != null) {
            // The configuration is encoded to a JsonElement, so it is sent as a JSON value for the
            // jsonb parameter and not as a quoted string.
            graphqlClient.queryVariables("name" to name,
                "companyId" to companyId,
                "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                "configuration" to jsonParser.encodeToJsonElement(AllCameraConfiguration.serializer(), configuration))
        } else {
            // The companyId variable is left out here, and the mutation declares it as an optional
            // uuid.
            graphqlClient.queryVariables("name" to name,
                "minVersion" to BuildKonfig.CONFIGURATION_MODEL_VERSION,
                "configuration" to jsonParser.encodeToJsonElement(AllCameraConfiguration.serializer(), configuration))
        }
        if (graphqlClient.verbose) {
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
            // No catch in this method: the exception goes to the caller, as it does for a missing
            // response below.
            throw Exception("Error in GraphQL query: ${answer.errors}")
        }

        // Return data field from response
        return answer.data?.response ?: throw Exception("Error in GraphQL query: ${answer.errors}")
    }

    /**
     * Overwrites the configuration, name and companyId of the row with this id, and stamps it with
     * the current model version. GraphQL failures throw; data.response is returned as is and may
     * be null.
     */
    suspend fun updateTemplateConfiguration(
        id: String,
        name: String,
        companyId: String?,
        configuration: AllCameraConfiguration
    ): TemplateConfigurationId? {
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
        // The spread operator passes the list's pairs to queryVariables as separate vararg
        // arguments.
        val variables = graphqlClient.queryVariables(*pairs)
        if (graphqlClient.verbose) {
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
        val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
        // Returned without a null check, so a null response reaches the caller as null and not as
        // an exception.
        return data.response
    }

    /**
     * Deletes the template row with this id. GraphQL or HTTP failures throw, and the nullable
     * response from the answer is returned as is.
     */
    suspend fun deleteTemplateConfiguration(id: String): TemplateConfigurationId? {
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
            // The share code is uppercased before sending, so input typed in any case is sent the
            // same way.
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
            // Returns the templateId of the newly created clone. Any failure, including a null
            // data field, returns null through the catch.
            return data.result.templateId
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            return null
        }
    }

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
            if (response.errors.isNotEmpty() && graphqlClient.throwOnError && response.data == null) {
                throw Exception("Error in GraphQL query: ${response.errors}")
            }
            val data = response.data ?: throw Exception("Error in GraphQL query: ${response.errors}")
            // Also gives an empty string when the answer's template list is empty, and not only on
            // errors.
            data.generateShareCodeForCameraConfiguration.template.firstOrNull()?.shareCode ?: ""
        } catch (e: Throwable) {
            Napier.e(e.message.toString())
            ""
        }
    }

    /**
     * Empties the feedback and template caches and then local storage, which holds the session
     * tokens. Each store clear is wrapped in its own tryOnlySuspend call, and the
     * localStorage.clear call is not.
     */
    suspend fun clear() {
        tryOnlySuspend {
            feedbackPersistOperation.clear()
        }
        tryOnlySuspend {
            templatePersistOperation.clear()
        }
        localStorage.clear()
    }

    fun getTemporaryEmail(): String {
        // Delegates to the getTemporaryEmail extension on localStorage; within this class,
        // resetPassword is where a temporary email gets saved.
        return localStorage.getTemporaryEmail()
    }
}
