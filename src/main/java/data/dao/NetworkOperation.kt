/*
 * Talks to a device host over an unauthenticated Ktor client. It probes reachability, reads a code
 * from the host's hello route, uploads the configuration file named in appState, downloads a
 * configuration zip, lists videos, and downloads videos together with their subtitles. Progress
 * goes out through caller callbacks: -1f is sent before a transfer starts and 1f or a completed
 * fraction after it. downloadVideos falls back to videoToDownloads when given an empty list, and
 * calls markAsDownloaded after each file when a backup user is supplied.
 */
package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import com.mohamedrejeb.calf.io.KmpFile
import data.models.BackedUpBy
import data.models.Downloadable
import data.models.DownloadedVideoPostBody
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.io.readByteArray
import kotlin.time.Clock
import state.AppState
import unnamed.formatTargetEndpoint
import utils.fileFetcher
import utils.fileSaver

class NetworkOperation(
    private val unauthenticatedClient: HttpClient,
    private val appState: AppState
) {

    /**
     * Probes the target's hello route and the camera endpoint with HEAD requests. map runs both
     * probes one after the other, each bounded by a one-second timeout, so a failing first
     * endpoint never skips the second.
     */
    suspend fun checkConnectivity(): Boolean {
        return try {
            Napier.i("Checking connectivity…", tag = "NetworkTest")

            val results: List<Boolean> = listOf(
                "${formatTargetEndpoint()}/hello",
                BuildKonfig.CAMERA_ENDPOINT
            )
                .map { url ->
                    // Each endpoint is checked in turn; exceptions count as failure.
                        runCatching {
                            Napier.i("Testing connectivity to $url", tag = "NetworkTest")

                            val response = unauthenticatedClient.head {
                                url(url)

                                // Without this, Ktor would throw on 4xx or 5xx statuses, and those
                                // endpoints would be counted as unreachable even though they
                                // answered.
                                expectSuccess = false

                                timeout {
                                    val timeout: Long = 1_000
                                    requestTimeoutMillis = timeout
                                    connectTimeoutMillis = timeout
                                    socketTimeoutMillis = timeout
                                }
                            }

                            // Any HTTP status means the endpoint is reachable
                            response.status.value > 0
                        }.getOrDefault(false)
                    }

            Napier.i("Connectivity check results: $results", tag = "NetworkTest")
            results.any { it }   // true if at least one endpoint is OK
        } catch (t: Throwable) {
            // This catches failures outside the per-URL runCatching, such as building the endpoint
            // list, and reports no connectivity.
            Napier.e("Failed to check connectivity", t, tag = "NetworkTest")
            false
        }
    }

    /**
     * Returns the body text only when it is non-empty and contains no '{'. A plain reply such as
     * ABC123 is returned, while a JSON object reply gives null. Any exception, including a
     * ten-second timeout, also gives null.
     */
    suspend fun getOSDCode(host: String): String? {
        return runCatching {
            val response = unauthenticatedClient.get("$host/hello") {
                timeout {
                    val timeout: Long = 10_000
                    requestTimeoutMillis = timeout
                    connectTimeoutMillis = timeout
                    socketTimeoutMillis = timeout
                }
            }

            response.body<String>()
                .takeIf { !it.contains("{") && it != "" }
        }.getOrNull()
    }

    suspend fun uploadConfiguration(
        host: String,
        notifyProgress: (Float) -> Unit = {}
    ): Boolean {
        // A null path means nothing is sent: progress jumps to 1f and the call reports failure.
        val configFilePath = appState.filepathToUpload
        return if (configFilePath != null) {
            val fetcher = fileFetcher(configFilePath)
            try {
                Napier.i("Uploading configuration to $host…")
                notifyProgress(-1f)
                val response = unauthenticatedClient.submitFormWithBinaryData(
                    url = "$host/upload/${appState.updateType.value}",
                    formData = formData {
                        append(
                            "config",
                            ChannelProvider(
                                size = fetcher.length()
                            ) { fetcher.readChannel() },
                            Headers.build {
                                append(HttpHeaders.ContentDisposition, "filename=${fetcher.name}")
                            }
                        )
                    }
                ) {
                    // When the content length is unknown, no intermediate progress is reported,
                    // only the -1f and 1f bounds.
                    onUpload { bytesSentTotal, contentLength ->
                        contentLength?.let { notifyProgress(bytesSentTotal.toFloat() / it) }
                    }
                }

                // The fetcher is closed on both the success and the failure path, and the caller
                // always ends at 1f.
                fetcher.close()
                notifyProgress(1f)

                // This returns from the function directly, so a non-success status reports false
                // without entering the catch.
                return response.status.isSuccess()
            } catch (t: Throwable) {
                Napier.e("Failed to upload configuration to $host", t)
                fetcher.close()
                notifyProgress(1f)
                false
            }
        } else {
            Napier.e("No file to upload")
            notifyProgress(1f)
            false
        }
    }

    suspend fun downloadConfiguration(host: String,
                                      folder: KmpFile?,
                                      notifyProgress: (Float) -> Unit
    ) {
        // Hour and minute are not zero-padded, so 9:05 gives a name ending in _9-5.zip.
        val filename = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).run {
            "config_${date}_${hour}-${minute}.zip"
        }

        val fileSaver = fileSaver(folder)
        fileSaver.filename = filename

        // There is no try here: network or write failures propagate to the caller.
        val response = unauthenticatedClient.get("$host/getConfig") {
            onDownload { bytesReceived, contentLength ->
                contentLength?.let { notifyProgress(bytesReceived.toFloat() / it) }
            }
        }

        val channel: ByteReadChannel = response.bodyAsChannel()
        // The whole archive is read into memory and then written in a single append.
        val bytes = channel.readRemaining().readByteArray()

        fileSaver.append(bytes)

        fileSaver.close()
    }

    /**
     * Any failure, including a body that does not deserialize, yields an empty list. A null user
     * is passed on as an empty string.
     */
    suspend fun videoToDownloads(host: String, currentUser: String?): List<Downloadable> {
        return try {
            unauthenticatedClient.get("$host/getVideosWithMetadata")
                .body<List<Downloadable>>().map { it.isDownloaded(currentUser ?: "") }
        } catch (thr: Throwable) {
            Napier.e("Failed to retrieve videos from $host", thr)
            emptyList()
        }
    }

    /**
     * Sends the body as JSON. downloadVideos ignores the returned flag and only logs exceptions.
     */
    private suspend fun markAsDownloaded(
        host: String,
        downloadedVideoPostBody: DownloadedVideoPostBody
    ): Boolean {
        val response = unauthenticatedClient.post("$host/videoDownloaded") {
            headers {
                append(HttpHeaders.ContentType, "application/json")
            }
            setBody(downloadedVideoPostBody)
        }
        return response.status.isSuccess()
    }

    suspend fun downloadVideos(
        host: String,
        folder: KmpFile?,
        requested: List<Downloadable>,
        backupBy: BackedUpBy? = null,
        notifyProgress: (Float, Float) -> Unit
    ) {
        // An empty request means every video the host lists is downloaded, fetched without a
        // current user.
        val files = if (requested.isEmpty()) videoToDownloads(host, null) else requested

        notifyProgress(-1f, 0f)

        files.forEachIndexed { index, file ->
            val localName = localFileName(file.name)
            val filesaver = fileSaver(folder)
            filesaver.filename = localName

            // prepareGet streams the body inside execute, written in chunks of up to
            // DEFAULT_BUFFER_SIZE bytes, instead of buffering the whole video.
            val request = unauthenticatedClient.prepareGet("$host/getVideo/${file.filePath}") {
                onDownload { bytesReceived, contentLength ->
                    contentLength?.let {
                        // The first value is this file's fraction and the second is the share of
                        // files already finished. For example, with 4 files, index 1 reports 0.25
                        // overall.
                        notifyProgress(bytesReceived.toFloat() / it, index.toFloat() / files.size)
                    }
                }
            }

            // The saver is closed even if the transfer throws. That exception still propagates and
            // stops the remaining files.
            try {
                request.execute { response ->
                    val channel: ByteReadChannel = response.bodyAsChannel()
                    while (!channel.isClosedForRead) {
                        filesaver.append(channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong()).readByteArray())
                    }
                }
            } finally {
                filesaver.close()
            }

            // A subtitle failure is only logged, so the video still counts and is still marked as
            // downloaded.
            try {
                fileSaver(folder).let { fileSaver ->
                    // The extension is replaced whatever its case, so the subtitle never takes the
                    // video's own name.
                    fileSaver.filename = localName.substringBeforeLast('.') + ".vtt"
                    val subtitleRequest = unauthenticatedClient.prepareGet("$host/getVideoSubtitle/${file.filePath}")
                    try {
                        subtitleRequest.execute { response ->
                            val channel: ByteReadChannel = response.bodyAsChannel()
                            while (!channel.isClosedForRead) {
                                fileSaver.append(channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong()).readByteArray())
                            }
                        }
                    } finally {
                        fileSaver.close()
                    }
                }
            } catch (e: Exception) {
                Napier.e("Failed to download subtitle of file ${file.name}")
            }

            // The host is notified only when a backup user is given, with the remote file path and
            // that user's name and id.
            backupBy?.let { backupUser ->
                try {
                    markAsDownloaded(host, DownloadedVideoPostBody(file.filePath, backupUser.fullName, backupUser.userId))
                } catch (e: Exception) {
                    Napier.e("Failed to mark video as downloaded")
                }
            }

            // After each file the per-file value resets to 0. For example, finishing the second of
            // 4 files reports (0, 0.5).
            notifyProgress(0f, (index + 1f) / files.size)
        }
    }

    /**
     * Both separators are handled, so a/b\c.mp4 becomes c.mp4.
     */
    private fun localFileName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
}
