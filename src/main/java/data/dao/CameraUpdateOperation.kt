/*
 * Drives a camera firmware upgrade over HTTP in four steps. A GET opens an upload session and
 * returns its id, the file is sent in POSTs of at most 5 MiB each tagged with its byte offset, a
 * GET closes the upload with the file's MD5, and a last GET starts the upgrade. The private steps
 * report failures through onError callbacks, which startFirmwareUpgrade turns into thrown
 * exceptions, so a failing step stops every later one. Progress goes to a callback as a fraction,
 * with -1 sent before and after the upload.
 */
package data.dao

import com.arcure.bxt5.config.client.BuildKonfig
import com.mohamedrejeb.calf.io.KmpFile

import data.models.SessionId
import data.models.camera.ConfigurationResponse

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

import utils.FileFetcher
import utils.fileFetcher
import utils.toChunkedFlow

class CameraUpdateOperation(
    private val client: HttpClient
) {

    suspend fun startFirmwareUpgrade(
        kmpFile: KmpFile,
        notifyProgress: (Float) -> Unit = {}
    ) {
        val fetcher = kmpFile.fileFetcher()

        notifyProgress(-1f)

        val id = try {
            // First, call to start the firmware upgrade
            client.get("${BuildKonfig.CAMERA_ENDPOINT}/firmware_upgrade?state=upload_start")
                .body<SessionId>()
                .id
        } catch (e: Exception) {
            // The original exception is replaced here, and only its message is kept.
            throw Exception("Error starting firmware upgrade: ${e.message}")
        }

        uploadFirmware(fetcher, id, notifyProgress) {
            throw Exception(it)
        }

        notifyProgress(-1f)

        uploadEnd(id, fetcher) {
            throw Exception(it)
        }

        startUpgrade(id) {
            throw Exception(it)
        }
    }

    private suspend fun startUpgrade(
        id: Long,
        onError: (String) -> Unit = {}
    ) {
        val url = "${BuildKonfig.CAMERA_ENDPOINT}/firmware_upgrade?state=upgrade_start&id=$id"

        try {
            val response = client.get(url).body<ConfigurationResponse<String>>()

            // A reply that parses but has a status other than "OK" also counts as a failure.
            if (response.status != "OK") {
                onError("Error starting firmware upgrade: $response")
            }
        } catch (e: Throwable) {
            onError("Error starting firmware upgrade: ${e.message}")
        }
    }

    private suspend fun uploadEnd(
        id: Long,
        fetcher: FileFetcher,
        onError: (String) -> Unit = {}
    ) {
        // The MD5 is computed outside the try, so a failure here propagates directly instead of
        // going through onError.
        val md5Sum = fetcher.md5()
        val url = "${BuildKonfig.CAMERA_ENDPOINT}/firmware_upgrade?state=upload_end&id=$id&md5sum=$md5Sum"

        try {

            val response = client.get(url)
                .body<ConfigurationResponse<String>>()

            if (response.status != "OK") {
                onError("Error ending firmware update: $response")
            }
        } catch (e: Throwable) {
            onError("Error ending firmware update: ${e.message}")
        }
    }

    private suspend fun uploadFirmware(
        fetcher: FileFetcher,
        id: Long,
        onProgress: (Float) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Each chunk is 5,242,880 bytes. A 12 MiB file goes as chunks at offsets 0, 5,242,880 and
        // 10,485,760, and the last one holds 2 MiB.
        val MAX_CHUNK_SIZE = 1024 * 1024 * 5
        val totalSize = fetcher.length()
        var offset = 0
        var receivedSize = 0
        val name = fetcher.name

        try {
            fetcher.readChannel().toChunkedFlow(MAX_CHUNK_SIZE).collect { chunk ->

                val url = "${BuildKonfig.CAMERA_ENDPOINT}/firmware_upgrade?state=upload&offset=$offset&id=$id&name=$name"

                // The reply is read as an Int and only logged. The offset advances by the chunk
                // size whatever this value is.
                receivedSize = client.post(url) {
                    setBody(chunk)
                    // Progress across the whole file: bytes of earlier chunks plus bytes sent of this one
                    onUpload { bytesSentTotal, _ ->
                        onProgress((offset + bytesSentTotal).toFloat() / totalSize)
                    }
                }.body<Int>()

                Napier.d("Received $receivedSize bytes")

                // The offset advances only after the POST, because the progress callback and the
                // URL both need the start of the current chunk. For a 10 MiB file at offset 5 MiB
                // with 1 MiB sent, progress is 0.6.
                offset += chunk.size
            }

            Napier.d("Upload complete ($offset bytes), total size: $totalSize")

        } catch (e: Throwable) {
            // Any read, POST or parse failure ends the collection, so the remaining chunks are not
            // sent.
            onError("Error uploading firmware: ${e.message}")
        }
    }
}
