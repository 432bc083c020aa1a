package utils

import com.mohamedrejeb.calf.io.KmpFile
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import io.ktor.utils.io.readRemaining
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.io.readByteArray

fun ByteReadChannel.toChunkedFlow(chunkSize: Int): Flow<ByteArray> = flow {
    while (!isClosedForRead) {
        // Each chunk holds at most chunkSize bytes.
        val array = readRemaining(chunkSize.toLong()).readByteArray()
        // Stops rather than emitting an empty array at end of input.
        if (array.isEmpty()) break
        emit(array)
    }
}

/**
 * Reads a local file for an upload: its name and size, its content as a channel, and its MD5.
 */
class FileFetcher(private val file: File) {
    private var stream: InputStream? = null

    val name: String get() = file.name

    // A missing file throws here, before a request announces its size, so an upload fails
    // instead of waiting for a body that never comes.
    fun length(): Long = Files.size(file.toPath())

    fun readChannel(): ByteReadChannel = file.inputStream().also { stream = it }.toByteReadChannel()

    fun md5(): String = MessageDigest.getInstance("MD5")
        .digest(file.readBytes())
        .joinToString("") { "%02x".format(it) }

    fun close() {
        stream?.close()
    }
}

fun fileFetcher(path: String): FileFetcher = FileFetcher(File(path))

fun KmpFile.fileFetcher(): FileFetcher = FileFetcher(file)
