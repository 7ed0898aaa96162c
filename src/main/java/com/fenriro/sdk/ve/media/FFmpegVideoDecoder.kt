/*
 * Decodes a video through a native decoder and passes its format details and frames to the
 * listeners given at construction. Native code reports through decodeCallback: first
 * onMetaReceived, which builds decodeParams from the stream values and the formatListener's draw
 * parameters, then onFrameDecoded for each frame, and onSeekPerformed after a seek. play runs the
 * decode and maps its outcome and the color-format check to a PlayState.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import java.nio.ByteBuffer

private const val TAG = "FFmpegMovieDecoder"

internal class FFmpegVideoDecoder(
    context: Context,
    sourceUri: Uri,
    queueLimit: Int = 6,
    private val frameListener: CallbackEvent.DecodeCallback,
    private val formatListener: VideoSource.Listener,
) : VideoSource {

    @Keep
    internal interface DecodeCallback {
        fun onMetaReceived(
            width: Int,
            height: Int,
            pixelFormat: Int,
            strideBytes: Int,
            bufferCount: Int,
            timestampNum: Long,
            timestampDen: Long
        )

        fun onFrameDecoded(index: Int, buffer: ByteBuffer, timestampUs: Long)

        fun onSeekPerformed(timestampUs: Long)
    }

    private val decodeCallback = object : DecodeCallback {
        override fun onMetaReceived(
            width: Int,
            height: Int,
            pixelFormat: Int,
            strideBytes: Int,
            bufferCount: Int,
            timestampNum: Long,
            timestampDen: Long
        ) {
            Log.d(TAG, "Receive meta")
            // A pixel format of -1 cannot be handled. The flag drops every later frame and makes
            // play report FAILED, and prepare interrupts the running decode.
            if (pixelFormat == -1) {
                Log.w(TAG, "Unsupported color format!")
                unsupportedColorFormat = true
                prepare()
                return
            }
            formatListener.onFrameReady(LongRange(timestampNum, timestampDen), bufferCount)
            val formatParams = formatListener.getFormatDrawParams()
            // decodeParams is a lateinit set only here, so meta must arrive before any frame;
            // otherwise onFrameDecoded throws UninitializedPropertyAccessException when it reads
            // the field.
            decodeParams = DecodeParams(
                width,
                height,
                strideBytes,
                pixelFormat,
                formatParams.drawParams,
                formatParams.drawSize
            )
            formatListener.onDecodeParams(decodeParams)
        }

        override fun onFrameDecoded(index: Int, buffer: ByteBuffer, timestampUs: Long) {
            if (unsupportedColorFormat) {
                return
            }
            frameListener.onFrameDecoded(decodeParams, index, buffer, timestampUs, 0)
        }

        override fun onSeekPerformed(timestampUs: Long) {
            formatListener.onSeekPerformed(timestampUs)
        }
    }
    private var unsupportedColorFormat = false
    /**
     * Initializers run top to bottom, so decodeCallback already exists when it is passed to native
     * init here; moving it below this line would pass null. A null path becomes an empty string.
     */
    private val handle: Long =
        nativeInit(FFmpegHelper.getSafPathForRead(context, sourceUri) ?: "", queueLimit, decodeCallback)
    private lateinit var decodeParams: DecodeParams

    // VideoPlayer.prepare: stops a running decode (MovieDecoder's prepare does the same).
    override fun prepare() {
        nativeInterrupt(handle)
    }

    // VideoPlayer.setVolume: gives an output buffer back (as MovieDecoder's setVolume does).
    override fun setVolume(index: Int) {
        nativeReleaseBuffer(handle, index)
    }

    override fun seekTo(positionUs: Long) {
        nativeSeekTo(handle, positionUs)
    }

    override fun clear() {
        nativeClear(handle)
    }

    override fun play(): VideoPlayer.PlayState {
        // The && short-circuits, so a handle of -1 skips nativeDecode and yields FAILED. FINISHED
        // needs a true decode result and a supported color format, and the color format can be
        // flagged during the decode.
        val result = handle != -1L && nativeDecode(handle)
        return if (result && !unsupportedColorFormat) {
            VideoPlayer.PlayState.FINISHED
        } else {
            VideoPlayer.PlayState.FAILED
        }
    }

    private fun nativeInit(path: String, queueLimit: Int, callback: DecodeCallback): Long =
        NativeVideoDecoder.init(path, queueLimit, callback)

    private fun nativeDecode(handle: Long): Boolean = NativeVideoDecoder.decode(handle)

    private fun nativeInterrupt(handle: Long) = NativeVideoDecoder.interrupt(handle)

    private fun nativeReleaseBuffer(handle: Long, index: Int) = NativeVideoDecoder.releaseBuffer(handle, index)

    private fun nativeSeekTo(handle: Long, positionUs: Long) = NativeVideoDecoder.seekTo(handle, positionUs)

    private fun nativeClear(handle: Long) = NativeVideoDecoder.clear(handle)
}
