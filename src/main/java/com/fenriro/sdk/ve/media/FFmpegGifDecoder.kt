/*
 * Parses the GIF's block structure in Kotlin, without decoding pixels, to get the logical screen
 * size and each frame's start time. The constructor opens the stream, reads it once, and closes it
 * through use. Timestamps add up the graphic control delays, each applying to the next image.
 * loopCount is only stored, and release drops the cached frames of uri.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import android.util.Size
import app.effects.render.FrameDecoder
import java.io.DataInputStream
import java.io.InputStream

/**
 * Reads a GIF's frame size and frame timestamps (from each frame's delay); frames decoded for
 * [uri] are kept in [frameCache] and dropped on release.
 */
class FFmpegGifDecoder(context: Context, private val uri: Uri, private val frameCache: FrameCache) : FrameDecoder {

    private var loopCount = 1
    private val timestamps = mutableListOf<Long>()

    override val size: Size

    init {
        // A null stream from the resolver becomes an IllegalArgumentException, so construction
        // fails rather than yielding an empty decoder.
        val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Cannot open $uri")
        size = DataInputStream(input.buffered()).use { readGif(it) }
    }

    private fun readGif(input: DataInputStream): Size {
        val header = ByteArray(6).also { input.readFully(it) }
        // Only the "GIF" prefix of the six header bytes is checked; the version letters are not.
        require(String(header, Charsets.US_ASCII).startsWith("GIF")) { "Not a GIF: $uri" }
        val width = input.readLe16()
        val height = input.readLe16()
        // Bit 0x80 flags a global colour table of 3 shl (n + 1) bytes, where n is the low three
        // bits: n = 7 gives 768 bytes.
        val packed = input.readUnsignedByte()
        // Skips the background colour index and the pixel aspect byte.
        input.skipFully(2)
        if (packed and 0x80 != 0) input.skipFully(3 shl ((packed and 7) + 1))
        var time = 0L
        var delayMs = 0L
        while (true) {
            when (input.read()) {
                // An extension block: for a graphic control extension (0xF9), it skips the size
                // and flags bytes and reads the delay in hundredths of a second, so 5 gives 50 ms.
                // It then skips the transparent index and the terminator. Other extensions are
                // skipped whole.
                0x21 -> if (input.readUnsignedByte() == 0xF9) {
                    input.skipFully(2)
                    delayMs = input.readLe16() * 10L
                    input.skipFully(1)
                    input.skipSubBlocks()
                } else {
                    input.skipSubBlocks()
                }
                // An image descriptor: it skips position and size (8 bytes), any local colour
                // table, and the LZW code size byte, then the data sub-blocks. The frame is
                // stamped with the running time before its delay is added: delays 10 and 10 give
                // timestamps 0 and 100 ms. A frame without its own control extension adds 0.
                0x2C -> {
                    input.skipFully(8)
                    val imagePacked = input.readUnsignedByte()
                    if (imagePacked and 0x80 != 0) input.skipFully(3 shl ((imagePacked and 7) + 1))
                    input.skipFully(1)
                    input.skipSubBlocks()
                    timestamps.add(time)
                    time += delayMs
                    // Clearing the delay keeps one control block from applying to later frames.
                    delayMs = 0L
                }
                else -> return Size(width, height)
            }
        }
    }

    /**
     * GIF stores 16-bit values little-endian: bytes 0x40 0x01 read as 320.
     */
    private fun DataInputStream.readLe16(): Int = readUnsignedByte() or (readUnsignedByte() shl 8)

    private fun InputStream.skipFully(count: Int) {
        // Running out of input raises EOFException instead of silently stopping.
        repeat(count) { if (read() < 0) throw java.io.EOFException() }
    }

    /**
     * Data comes as length-prefixed sub-blocks ending with a zero-length one; this consumes that
     * terminator too.
     */
    private fun DataInputStream.skipSubBlocks() {
        var length = readUnsignedByte()
        while (length > 0) {
            skipFully(length)
            length = readUnsignedByte()
        }
    }

    /**
     * Stored only; nothing here reads it.
     */
    override fun setLoopCount(loopCount: Int) {
        this.loopCount = loopCount
    }

    /**
     * Returns the list filled during construction itself, not a copy.
     */
    override fun getFrameTimestamps(): List<Long> = timestamps

    override fun release() {
        // Frames for other uris stay in the shared cache.
        frameCache.invalidate(uri)
    }
}
