/*
 * Connects thumbnail collection to a native decoder reached through NativeThumbDecoder, addressed
 * by a handle created in init. updateRanges sets what to decode: it turns each video's request
 * into a NativeSingleVideoRangeThumbsMeta and passes the array, together with the target height,
 * to the decoder. collectIndices then requests ranges of thumbnail indices. Each decoded bitmap
 * comes back through the native callback, which turns the uuid string into a ParcelUuid and
 * forwards it with its index to the ThumbResultListener. stop interrupts decoding, and destroy
 * frees the handle and sets it to zero.
 */
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import androidx.annotation.Keep
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.media.FFmpegHelper
import java.util.UUID

internal class FFmpegThumbCollector(
    private val context: Context,
    private val callback: ThumbResultListener) : ThumbCollector {

    /**
     * Zero after destroy. Every native call passes it unchanged.
     */
    private var nativeHandle = 0L
    /**
     * Kept between updateRanges calls so that a video's resolved path can be looked up by uuid.
     */
    private var metas: Array<NativeSingleVideoRangeThumbsMeta> = emptyArray()

    init {
        nativeHandle = nativeInit(object : NativeDecodeThumbnailCallback {
            override fun onDecoded(uuid: String, idx: Int, bitmap: Bitmap?) {
                // UUID.fromString throws if the native side passes a string that is not in UUID
                // form.
                callback.onThumbnail(ParcelUuid(UUID.fromString(uuid)), idx, bitmap)
            }
        })
    }

    override fun isCollected(): Boolean {
        // Runs native first-frame collection and returns its result, rather than reading a stored
        // flag.
        return nativeCollectFirstFrames(nativeHandle)
    }

    override fun updateRanges(config: ThumbRequestParams.ThumbsConfig, videoParams: List<ThumbSingleVideoParams>) {
        // Output order follows videoParams, not the old metas. Videos missing from the new list
        // drop out of the array.
        metas = videoParams.map {
            val mUuid = it.meta.uuid.toString()
            // Reuse the already resolved path of a video that was set up before
            val meta = metas.find { m -> m.uuid == mUuid }
            NativeSingleVideoRangeThumbsMeta(
                uuid = mUuid,
                path = meta?.path ?: FFmpegHelper.getSafPathForRead(context, it.requestParams.uri) ?: "",
                it.meta.startOnSourceMicroSec,
                it.meta.durationMicroSec,
                it.meta.thumbsCount,
                it.meta.rotation,
                it.meta.lastThumbRemainderPart)
        }.toTypedArray()

        // Only the height from config reaches the decoder.
        nativeSetParams(nativeHandle, metas, config.height)
    }

    override fun collectIndices(thumbIndices: List<IntRange>): Boolean {
        // Each range is passed to the decoder as its first and last index
        val indices = thumbIndices.flatMap {
            // For example, [0..3, 7..9] becomes [0, 3, 7, 9], and 5..5 becomes [5, 5].
            listOf(it.first, it.last)
        }.toIntArray()

        // An empty list skips the native call and counts as success.
        if (indices.isEmpty()) {
            return true
        }

        return nativeDecodeThumbnails(nativeHandle, indices)
    }

    override fun destroy() {
        nativeDestroy(nativeHandle)
        nativeHandle = 0L
    }

    override fun stop() {
        nativeInterruptDecoder(nativeHandle)
    }

    private fun nativeInit(callback: NativeDecodeThumbnailCallback): Long = NativeThumbDecoder.init(callback)

    private fun nativeDestroy(handle: Long) = NativeThumbDecoder.destroy(handle)

    private fun nativeCollectFirstFrames(handle: Long): Boolean = NativeThumbDecoder.collectFirstFrames(handle)

    private fun nativeSetParams(handle: Long, meta: Array<NativeSingleVideoRangeThumbsMeta>, height: Int) =
        NativeThumbDecoder.setParams(handle, meta, height)

    private fun nativeDecodeThumbnails(handle: Long, indirectionIndices: IntArray): Boolean =
        NativeThumbDecoder.decodeThumbnails(handle, indirectionIndices)

    private fun nativeInterruptDecoder(handle: Long) = NativeThumbDecoder.interrupt(handle)

    @Keep
    class NativeSingleVideoRangeThumbsMeta(
        val uuid: String,
        val path: String,
        val startOnSourceMicroSec: Long,
        val durationMicroSec: Long,
        val thumbsCount: Int,
        val rotation: Rotation,
        val lastRemainderPart: Double)

    @Keep
    interface NativeDecodeThumbnailCallback {
        fun onDecoded(uuid: String, idx: Int, bitmap: Bitmap?)
    }
}
