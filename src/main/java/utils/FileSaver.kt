/*
 * Streams downloaded bytes to a file on disk and can expose this as a Ktor ByteWriteChannel. The
 * output stream opens on the first write and stays open, so filename must be set before the first
 * append; changing it later keeps writing to the file already opened. close releases the stream,
 * and delete also removes the file. The channel collects writes in its buffer and hands them to
 * append only on flush.
 */
package utils

import com.mohamedrejeb.calf.io.KmpFile
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.InternalAPI
import java.io.File
import java.io.FileOutputStream
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

/**
 * Writes a download into a folder under the name set in filename; the file, and the folder when
 * it does not exist yet (a new name typed in the picker), are created on the first write.
 */
class FileSaver(private val folder: File) {
    var filename: String = ""
    private var stream: FileOutputStream? = null

    /**
     * Rebuilt on every read, so it follows the current filename.
     */
    private val file: File get() = File(folder, filename)

    /**
     * The stream is not opened in append mode, so an existing file of that name is emptied when
     * first opened.
     */
    fun append(bytes: ByteArray) {
        (stream ?: FileOutputStream(file.apply { parentFile.mkdirs() }).also { stream = it }).write(bytes)
    }

    /**
     * A channel whose content goes to the file; onWrite is called for each chunk written.
     */
    @OptIn(InternalAPI::class)
    fun byteWriteChannel(onWrite: () -> Unit): ByteWriteChannel = object : ByteWriteChannel {
        private var cause: Throwable? = null
        private var closed = false

        override val isClosedForWrite: Boolean get() = closed
        override val closedCause: Throwable? get() = cause
        override val writeBuffer = Buffer()

        override suspend fun flush() {
            // An empty buffer writes nothing and does not call onWrite.
            if (writeBuffer.exhausted()) return
            append(writeBuffer.readByteArray())
            onWrite()
        }

        override suspend fun flushAndClose() {
            flush()
            closed = true
        }

        // Only records the cause and marks the channel closed; the file stream stays open until
        // close.
        override fun cancel(cause: Throwable?) {
            this.cause = cause
            closed = true
        }
    }

    fun close() {
        stream?.close()
        // With the stream cleared, a later append opens the file again, which empties it.
        stream = null
    }

    fun delete() {
        // The stream is closed before the file is deleted.
        close()
        file.delete()
    }
}

// Without a picked folder the file goes to the user's home folder.
fun fileSaver(folder: KmpFile?): FileSaver = FileSaver(folder?.file ?: File(System.getProperty("user.home")))

/**
 * Desktop picks the destination folder with a file picker.
 */
fun shouldShowFilePicker(): Boolean = true
