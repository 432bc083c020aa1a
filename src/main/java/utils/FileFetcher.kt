package utils

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.io.readByteArray

fun ByteReadChannel.toChunkedFlow(chunkSize: Int): Flow<ByteArray> = flow {
    while (!isClosedForRead) {
        // Each chunk holds at most chunkSize bytes.
        val addedByts = readRemaining(chunkSize.toLong())
        val array = addedByts.readByteArray()
        // Stops rather than emitting an empty array at end of input.
        if (array.isEmpty()) break
        emit(array)
    }
}
