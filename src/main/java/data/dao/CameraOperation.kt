/*
 * Wraps the camera's HTTP API in suspend calls on one shared Ktor client, and builds every URL
 * from the BuildKonfig base address plus a path. Reads decode the JSON answer into models. Writes
 * send their body as JSON through the private post helper and report success only when the
 * answer's status is exactly "OK". Transport and decoding failures are not caught here, so they
 * reach the caller as exceptions.
 */
package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import data.models.HelloResponse
import data.models.camera.AllCameraConfiguration
import data.models.camera.ConfigurationResponse
import data.models.camera.OverscanValues
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The camera's HTTP API: identification, configuration, overscan and factory reset. Failures
 * throw; a status other than "OK" gives false.
 */
class CameraOperation(
    private val client: HttpClient
) {

    /**
     * Only hello sets timeouts. Request, connect and socket timeouts are all 10 000 ms, so probing
     * for the device gives up after ten seconds.
     */
    suspend fun hello(): HelloResponse = client.get("${BuildKonfig.CAMERA_ENDPOINT}/hello") {
        timeout {
            val timeout: Long = 10_000
            requestTimeoutMillis = timeout
            connectTimeoutMillis = timeout
            socketTimeoutMillis = timeout
        }
    }.body()

    /**
     * The answer's data field is unwrapped. An answer carrying only a status, or a null data,
     * throws rather than returning a default configuration.
     */
    suspend fun getConfiguration(): AllCameraConfiguration =
        client.get("${BuildKonfig.CAMERA_ENDPOINT}/configuration")
            .body<ConfigurationResponse<AllCameraConfiguration>>()
            .data ?: throw Exception("The camera sent no configuration")

    suspend fun sendConfiguration(configuration: AllCameraConfiguration): Boolean =
        post("configuration", configuration)

    suspend fun sendOverscan(overscan: OverscanValues): Boolean = post("overscan", overscan)

    // Puts the camera back to its factory configuration.
    suspend fun reset(): Boolean = client.post("${BuildKonfig.CAMERA_ENDPOINT}/reset")
        .body<ConfigurationResponse<String>>().status == "OK"

    /**
     * Inline and reified, so setBody gets T's full type for JSON serialization. An answer without
     * a status decodes to "" and gives false, the same as any status other than "OK".
     */
    private suspend inline fun <reified T> post(path: String, content: T): Boolean =
        client.post("${BuildKonfig.CAMERA_ENDPOINT}/$path") {
            contentType(ContentType.Application.Json)
            setBody(content)
        }.body<ConfigurationResponse<String>>().status == "OK"
}
