// Stand-in for the thumbnail decoder of the native library native-ve-sdk (the JNI functions of
// FFmpegThumbCollector), which cannot be had here: frames are read with MediaMetadataRetriever
// (Robolectric's shadow under test), scaled to the requested height and rotated.
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import java.util.concurrent.atomic.AtomicLong

internal object NativeThumbDecoder {

    private class Decoder(val callback: FFmpegThumbCollector.NativeDecodeThumbnailCallback) {
        var metas: Array<FFmpegThumbCollector.NativeSingleVideoRangeThumbsMeta> = emptyArray()
        var height = 0
        @Volatile
        var interrupted = false
    }

    private val nextHandle = AtomicLong(1)
    private val decoders = HashMap<Long, Decoder>()

    fun init(callback: FFmpegThumbCollector.NativeDecodeThumbnailCallback): Long = synchronized(decoders) {
        nextHandle.getAndIncrement().also { decoders[it] = Decoder(callback) }
    }

    fun destroy(handle: Long) {
        synchronized(decoders) { decoders.remove(handle) }
    }

    private fun decoder(handle: Long) = synchronized(decoders) { decoders[handle] }

    fun setParams(handle: Long, metas: Array<FFmpegThumbCollector.NativeSingleVideoRangeThumbsMeta>, height: Int) {
        decoder(handle)?.apply {
            this.metas = metas
            this.height = height
        }
    }

    /** Decodes the first thumb of every video; false when one of them has no frame. */
    fun collectFirstFrames(handle: Long): Boolean {
        val decoder = decoder(handle) ?: return false
        decoder.interrupted = false
        return decoder.metas.all { decode(decoder, it, 0) }
    }

    /** [indices] holds a first and a last thumb index per video, in the order of the params. */
    fun decodeThumbnails(handle: Long, indices: IntArray): Boolean {
        val decoder = decoder(handle) ?: return false
        decoder.interrupted = false
        var ok = true
        decoder.metas.forEachIndexed { i, meta ->
            if (2 * i + 1 >= indices.size) return@forEachIndexed
            // A range may end one past the last thumb (the end of the video): that index has no frame.
            for (index in indices[2 * i]..minOf(indices[2 * i + 1], meta.thumbsCount - 1)) {
                if (decoder.interrupted) return false
                ok = decode(decoder, meta, index) && ok
            }
        }
        return ok
    }

    fun interrupt(handle: Long) {
        decoder(handle)?.interrupted = true
    }

    private fun decode(
        decoder: Decoder,
        meta: FFmpegThumbCollector.NativeSingleVideoRangeThumbsMeta,
        index: Int
    ): Boolean {
        if (meta.thumbsCount <= 0 || index !in 0 until meta.thumbsCount) return false
        val timeUs = meta.startOnSourceMicroSec + meta.durationMicroSec * index / meta.thumbsCount
        val frame = MediaMetadataRetriever().run {
            try {
                setDataSource(meta.path)
                getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } catch (e: RuntimeException) {
                null
            } finally {
                release()
            }
        } ?: return false
        val scale = if (decoder.height > 0) decoder.height.toFloat() / frame.height else 1f
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(meta.rotation.angle.toFloat())
        }
        val thumb = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        decoder.callback.onDecoded(meta.uuid, index, thumb)
        return true
    }
}
