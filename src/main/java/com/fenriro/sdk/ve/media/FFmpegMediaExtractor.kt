/*
 * Opens a media file through a native extractor, turns one track's format into an Android
 * MediaFormat, and then steps through its samples. create gets a native handle for the Uri.
 * Construction then asks native code to load the format, which calls back into onVideoFormatLoaded
 * or onAudioFormatLoaded to set trackFormat. Callers then loop over advance, currentSampleTime,
 * isIFrame and readSamples, may call seekTo, and call release to free the handle that every other
 * call uses.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.media.MediaFormat.KEY_DURATION
import android.media.MediaFormat.KEY_FRAME_RATE
import android.media.MediaFormat.KEY_MAX_INPUT_SIZE
import android.media.MediaFormat.KEY_ROTATION
import android.net.Uri
import androidx.annotation.Keep
import java.nio.ByteBuffer
import kotlin.properties.Delegates

private const val AUDIO_MIME_PREFIX = "audio/"

internal class FFmpegMediaExtractor private constructor(private val handle: Long) {
    companion object {
        @JvmStatic
        fun create(context: Context, uri: Uri, video: Boolean): FFmpegMediaExtractor? {
            val safPath = FFmpegHelper.getSafPathForRead(context, uri)
            // A null path is passed on as an empty string. A native handle of 0 means the open
            // failed, so create returns null instead of an extractor.
            val extractor = nativeInit(safPath ?: "", video)
            return if (extractor == 0L) {
                null
            } else {
                FFmpegMediaExtractor(extractor)
            }
        }

        private fun nativeInit(path: String, isVideo: Boolean): Long = NativeMediaExtractor.init(path, isVideo)
    }

    // Set by the native callbacks triggered from nativeLoadFormat
    var trackFormat: MediaFormat by Delegates.notNull()
        private set

    /**
     * This runs after the trackFormat delegate exists because initializers run in declaration
     * order. If neither callback fires, reading trackFormat throws IllegalStateException.
     */
    init {
        nativeLoadFormat(handle)
    }

    @Keep
    private fun onVideoFormatLoaded(
        codecMime: String, width: Int, height: Int, rotationDeg: Int, fps: Float, durationUs: Long, csd: ByteArray?
    ) {
        val mime = CodecUtils.toMimeType(codecMime)

        val format = MediaFormat.createVideoFormat(
            mime, width, height
        )

        format.setInteger(KEY_ROTATION, rotationDeg)
        // The frame rate is truncated, so 29.97 fps is stored as 29.
        format.setInteger(KEY_FRAME_RATE, fps.toInt())
        format.setLong(KEY_DURATION, durationUs)
        format.setInteger(
            KEY_MAX_INPUT_SIZE,
            CodecUtils.estimateBufferSize(mime, width, height)
        )
        // Codec-specific data may come back as several buffers, stored as csd-0, csd-1 and so on
        // in list order. A null csd stores none.
        val data = csd?.let { CodecUtils.getInitializationData(mime, it) } ?: emptyList()
        data.forEachIndexed { index, byteArray ->
            format.setByteBuffer("csd-$index", ByteBuffer.wrap(byteArray))
        }
        trackFormat = format
    }

    @Keep
    private fun onAudioFormatLoaded(
        codecMime: String, sampleRate: Int, channelNum: Int, durationUs: Long, csd: ByteArray?
    ) {
        // The native codec name gets the audio prefix, so mp4a-latm becomes audio/mp4a-latm.
        val format = MediaFormat.createAudioFormat(
            AUDIO_MIME_PREFIX + codecMime, sampleRate, channelNum
        )
        format.setLong(KEY_DURATION, durationUs)
        csd?.let { format.setByteBuffer("csd-0", ByteBuffer.wrap(it)) }
        trackFormat = format
    }

    fun advance(): Boolean = nativeAdvance(handle)

    private fun nativeAdvance(handle: Long): Boolean = NativeMediaExtractor.advance(handle)

    val currentSampleTime: Long
        get() = getCurrentSampleTime(handle)

    private fun getCurrentSampleTime(handle: Long): Long = NativeMediaExtractor.sampleTime(handle)

    fun isIFrame(): Boolean = isCurrentSampleIFrame(handle)

    private fun isCurrentSampleIFrame(handle: Long): Boolean = NativeMediaExtractor.isKeyFrame(handle)

    fun readSamples(buffer: ByteBuffer): Int {
        // Rewinding lets native code write from offset 0. The limit is then set to the returned
        // byte count, so 4096 gives position 0 and limit 4096. A result of -1 leaves an empty
        // buffer and is still returned.
        buffer.rewind()
        val result = readCurrentSamples(handle, buffer)
        buffer.position(0)
        buffer.limit(result.takeIf { it != -1 } ?: 0)
        return result
    }

    private fun readCurrentSamples(handle: Long, buffer: ByteBuffer): Int = NativeMediaExtractor.readSamples(handle, buffer)

    fun release() {
        nativeRelease(handle)
    }

    fun seekTo(positionUs: Long) {
        nativeSeekTo(handle, positionUs)
    }

    private fun nativeSeekTo(handle: Long, positionUs: Long) = NativeMediaExtractor.seekTo(handle, positionUs)

    private fun nativeRelease(handle: Long) = NativeMediaExtractor.release(handle)

    private fun nativeLoadFormat(handle: Long) =
        NativeMediaExtractor.loadFormat(handle, ::onVideoFormatLoaded, ::onAudioFormatLoaded)
}
