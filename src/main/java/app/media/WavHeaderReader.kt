/*
 * Reads the audio format fields of a WAV file from its fmt chunk. readWavHeader opens the file and
 * turns any failure into null. parseHeader checks the ids at offsets 0 and 8 of the preamble, then
 * walks the chunk headers and skips every chunk until it reaches fmt. If it meets the data chunk
 * first or the stream ends, the result is null.
 */
package app.media

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal object WavHeaderReader {

    // Chunk ids as read by readIntLE
    private const val WAV_START: Int = 0x46464952
    private const val WAV_CHUNK: Int = 0x45564157
    private const val FMT_CHUNK: Int = 0x20746D66
    private const val DATA_CHUNK: Int = 0x61746164

    fun readWavHeader(path: String): WavHeader? {
        return runCatching {
            FileInputStream(File(path)).use {
                parseHeader(it)
            }
        }.getOrNull()
    }

    private fun parseHeader(input: InputStream): WavHeader? {
        val bytes = ByteArray(4096)
        // Bytes 4 to 7 of the 12-byte preamble are read but never checked.
        if (input.read(bytes, 0, 12) != 12) {
            return null
        }
        if (bytes.readIntLE(0) != WAV_START) {
            return null
        }
        if (bytes.readIntLE(8) != WAV_CHUNK) {
            return null
        }
        // Each chunk header holds an id followed by a little-endian size at offset 4.
        while (input.read(bytes, 0, 8) == 8) {
            val chunk = bytes.readIntLE()
            when (chunk) {
                FMT_CHUNK -> {
                    // Only the first 16 bytes of fmt are read: offsets 0, 2, 4 and 14 give the
                    // format, channel count, sample rate and bits per sample.
                    if (input.read(bytes, 0, 16) != 16) {
                        return null
                    }
                    return WavHeader(
                        audioFormat = bytes.readShortLE(0),
                        channelsCount = bytes.readShortLE(2),
                        sampleRate = bytes.readIntLE(4),
                        bitsPerSample = bytes.readShortLE(14)
                    )
                }

                DATA_CHUNK -> {
                    return null
                }

                else -> {
                    // The size is read as a signed int; for example, a size of 7 becomes 8 so the
                    // skip also covers the pad byte.
                    var chunkSize = bytes.readIntLE(4)
                    // Odd-sized chunks are followed by a pad byte
                    if (chunkSize % 2 == 1) {
                        chunkSize++
                    }
                    input.skip(chunkSize.toLong())
                }
            }
        }
        return null
    }

    /**
     * Assembles four bytes in little-endian order, masking all but the top byte; for example, the
     * bytes 01 00 00 00 give 1.
     */
    private fun ByteArray.readIntLE(start: Int = 0) =
        this[start + 3].toInt().shl(24) +
                (this[start + 2].toInt() and 0xFF).shl(16) +
                (this[start + 1].toInt() and 0xFF).shl(8) +
                (this[start].toInt() and 0xFF)

    /**
     * Same scheme as readIntLE for two bytes; the bytes FF FF give -1.
     */
    private fun ByteArray.readShortLE(start: Int = 0): Short =
        (this[start + 1].toInt().shl(8) + (this[start].toInt() and 0xFF)).toShort()
}
