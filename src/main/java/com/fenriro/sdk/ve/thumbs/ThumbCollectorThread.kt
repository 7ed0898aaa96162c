/*
 * Computes the thumbnail layout for a list of video ranges, drives a chain of collectors to fill
 * it, and forwards the results through a ThumbSender. startCollection must come first: it builds
 * the metadata in lastMeta, resizes the per-video bitmap slots and pushes the ranges to the
 * collectors, and collectIndices and collectAllThumbs return early without it. Collectors report
 * each bitmap through thumbListener into the shared bitmaps map, and the whole map is resent after
 * every update. The stopped and collecting flags let stopCollection and interrupt cut a collection
 * short, except while first frames are being collected.
 */
package com.fenriro.sdk.ve.thumbs

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelUuid
import android.util.Log
import com.fenriro.sdk.core.Rotation
import app.android.intersectRange
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import app.thread.HandlerThreadTask

internal class ThumbCollectorThread(
    private val context: Context,
    private val sender: ThumbSender,
) : HandlerThreadTask<CollectorHandler>("ThumbCollectorThread") {

    /**
     * Collector callback; every delivered bitmap goes to collectThumbnail, which drops it once the
     * thread is interrupted.
     */
    private val thumbListener = object : ThumbResultListener {
        override fun onThumbnail(uuid: ParcelUuid, index: Int, bitmap: Bitmap?) {
            Log.d("ThumbCollectorThread", "handleThumbnailResult $uuid $index")
            collectThumbnail(uuid, index, bitmap)
        }
    }

    /**
     * Metadata from the latest startCollection; null before the first call and after postRun,
     * which makes collectIndices and collectAllThumbs return at once.
     */
    private var lastMeta: ResultVideoThumbsMeta? = null
    /**
     * One slot list per video uuid, in request order, sized to that video's thumbsCount; rebuilt
     * by prepareBitmapSlots and filled by collectThumbnail.
     */
    private var bitmaps = linkedMapOf<ParcelUuid, MutableList<Bitmap?>>()
    /**
     * Last index ranges handed to the collectors, used to skip a repeated request.
     */
    private var indices: List<IntRange> = emptyList()
    /**
     * True only while collectFirstFrames runs; volatile makes a write on one thread visible to
     * stopCollection reading it on another.
     */
    @Volatile
    private var collecting = false
    /**
     * Set by stopCollection and cleared by collectIndices; checked between collectors so a stop
     * ends the fallback loop early.
     */
    @Volatile
    private var stopped = false
    /**
     * Empty until the first startCollection and again after postRun.
     */
    private var collectors = emptyList<ThumbCollector>()
    /**
     * Compared by data-class equality in isNewParams, so structurally equal params count as
     * unchanged.
     */
    @Volatile
    private var lastParams: ThumbRequestParams? = null

    override fun createHandler() = CollectorHandler(this)

    /**
     * Destroys and drops the collectors so the next startCollection creates fresh ones.
     */
    override fun postRun() {
        Log.d("ThumbCollectorThread", "postRunClear")
        collectors.forEach {
            it.destroy()
        }
        lastMeta = null
        collectors = emptyList()
    }

    /**
     * Stops the collectors, then discards messages still queued in the sender before the base
     * interrupt; stopCollection does nothing while first frames are being collected.
     */
    override fun interrupt() {
        stopCollection()
        sender.cancelPending()
        super.interrupt()
    }

    fun startCollection(params: ThumbRequestParams) {
        lastParams = params
        val resultMeta = buildMeta(params)
        lastMeta = resultMeta
        // Done before the collectors get the new ranges, since collectThumbnail looks up each uuid
        // with getValue, which throws for a uuid that has no slot list.
        prepareBitmapSlots(resultMeta)
        sender.sendMeta(resultMeta)
        Log.d("ThumbCollectorThread", "meta: $resultMeta")
        // Collectors are created once and reused across startCollection calls until postRun.
        if (collectors.isEmpty()) {
            collectors = createCollectors()
        }

        // Both lists come from params.videoRequestParams in the same order, so zip pairs each
        // request with its own meta.
        val collectorParams = params.videoRequestParams
            .zip(resultMeta.videoRangesThumbsMeta)
            .map { (requestParams, meta) ->
                ThumbSingleVideoParams(meta, requestParams)
            }
        collectors.forEach {
            it.updateRanges(params.config, collectorParams)
        }
    }

    fun isNewParams(params: ThumbRequestParams) = params != lastParams

    fun stopCollection() {
        if (collecting) {
            // Cannot stop during collect first frames
            return
        }
        Log.d("ThumbCollectorThread", "stopCollection")
        stopped = true
        // Without this, a later collectIndices with the same ranges would be skipped as a repeat
        // even though the collectors were stopped.
        indices = emptyList()
        collectors.forEach {
            it.stop()
        }
    }

    fun collectIndices(rangesMs: List<LongRange>) {
        // Resets both flags so a previous stop does not end this request at once.
        stopped = false
        collecting = false
        val params = lastMeta ?: return
        val newIndices = computeIndices(params, rangesMs)
        // Equal index lists return at once, so repeated ranges that map to the same thumbs trigger
        // no work.
        if (indices == newIndices) {
            return
        }

        indices = newIndices
        Log.d("ThumbCollectorThread", "Collect indices $newIndices")
        // Collectors are tried in order until one of them succeeds
        collectors.takeWhile { collector ->
            !stopped && !isInterrupted && !collector.collectIndices(newIndices)
        }.let {
            // takeWhile returns every collector only when none succeeded and no stop or interrupt
            // cut the loop; with the single FFmpeg collector returning false the sizes are 1 and 1
            // and an error is sent, and an empty collector list also gives 0 == 0.
            if (collectors.size == it.size) {
                sender.sendError(IOException("Cannot collect part of thumbs"))
            }
            Log.d("ThumbCollectorThread", "Collected, failed: ${it.size}")
        }
    }

    fun collectFirstFrames() {
        Log.d("ThumbCollectorThread", "Collect first frames")
        // Makes stopCollection a no-op until this method finishes.
        collecting = true
        // Collectors are tried in order until one of them succeeds
        collectors.takeWhile { collector ->
            !isInterrupted && !collector.isCollected()
        }.let {
            // Same all-failed check as in collectIndices, but the loop ignores stopped, so only an
            // interrupt cuts it short.
            if (collectors.size == it.size) {
                sender.sendError(IOException("Cannot collect part of thumbs"))
            }
            collecting = false
            Log.d("ThumbCollectorThread", "First frames collected, failed: ${it.size}")
        }
    }

    /**
     * Passes one range per video, from 0 to its durationMicroSec, to collectIndices, so the repeat
     * check and collector fallback apply as usual.
     */
    fun collectAllThumbs() {
        val params = lastMeta ?: return
        val fullRanges = params.videoRangesThumbsMeta.map {
            LongRange(0L, it.durationMicroSec)
        }
        collectIndices(fullRanges)
    }

    private fun computeIndices(
        params: ResultVideoThumbsMeta,
        rangeTimesMs: List<LongRange>
    ): List<IntRange> {
        // The return inside with exits computeIndices itself, giving an empty list when range and
        // video counts differ.
        val videoRangeParams = with(params.videoRangesThumbsMeta) {
            if (size != rangeTimesMs.size) {
                return emptyList()
            }
            this zip rangeTimesMs
        }

        return videoRangeParams.map { (videoRangeParams, requestTimeMs) ->
            val sourceDurationMs = TimeUnit.MICROSECONDS.toMillis(videoRangeParams.durationMicroSec)
            val timeMs = LongRange(0L, sourceDurationMs)
            // Combined with 0..source duration through intersectRange; if the result is empty the
            // video gets IntRange.EMPTY.
            val videoRangeMs = requestTimeMs intersectRange timeMs
            if (videoRangeMs.isEmpty()) {
                IntRange.EMPTY
            } else {
                // The duration is split into thumbsCount equal slots; e.g. 10000 ms and 4 thumbs
                // give 2500 ms per slot, so a request of 3000..7000 ms maps to floor(1.2)=1
                // through floor(2.8)=2, i.e. 1..2.
                val singleFrameDurationMs = sourceDurationMs.toDouble() / videoRangeParams.thumbsCount
                val indexStart = floor(videoRangeMs.start.toDouble() / singleFrameDurationMs).toInt()
                val indexEnd = floor(videoRangeMs.endInclusive.toDouble() / singleFrameDurationMs).toInt()
                IntRange(indexStart, indexEnd)
            }
        }
    }

    private fun buildMeta(params: ThumbRequestParams): ResultVideoThumbsMeta {
        val config = params.config
        val videoRanges = params.videoRequestParams
        // Sums each requested range's length, end minus start in ms, converted to microseconds.
        val totalDurationMicroSec = videoRanges.fold(0L) { acc, videoRange ->
            val durationMicroSec =
                TimeUnit.MILLISECONDS.toMicros(videoRange.videoTimeRangeMs.run { endInclusive - start })
            acc + durationMicroSec
        }
        val maxTotalDurationMicroSec = TimeUnit.MILLISECONDS.toMicros(config.maxTotalDurationMs)
        // With fillEntireScreen the scale is the smaller of total and maximum duration; otherwise
        // it is always the maximum.
        val durationScreenScaleMicroSec = if (config.fillEntireScreen) {
            min(totalDurationMicroSec, maxTotalDurationMicroSec)
        } else {
            maxTotalDurationMicroSec
        }
        // numPerScreen is a Double, so this is fractional microseconds per thumb; e.g. videos of
        // 6000 and 4000 ms with maxTotalDurationMs 20000, numPerScreen 8 and fillEntireScreen give
        // 10,000,000 µs scale and 1,250,000 µs per thumb, so the videos get 4.8 and 3.2, rounded
        // up to 5 and 4 thumbs with remainders 0.8 and about 0.2, and totalThumbsCount 9.
        val microSecPerScreen = durationScreenScaleMicroSec / config.numPerScreen
        val videoRangeMetas = videoRanges.map { videoRange ->
            val videoDurationMicroSec =
                TimeUnit.MILLISECONDS.toMicros(videoRange.videoTimeRangeMs.run { endInclusive - start })
            val thumbsCount = videoDurationMicroSec / microSecPerScreen
            // Compute thumb part which gave less than desired thumbs count on screen scale
            val thumbPartToAverage = thumbsCount % 1
            // An exact multiple gives remainder 0, stored as 1.0, so lastThumbRemainderPart lies
            // in (0, 1] and is the fraction of a full thumb's duration that the rounded-up last
            // thumb spans.
            ResultVideoThumbsMeta.SingleVideoRangeThumbsMeta(
                videoRange.uuid,
                TimeUnit.MILLISECONDS.toMicros(videoRange.videoTimeRangeMs.start),
                videoDurationMicroSec,
                ceil(thumbsCount).toInt(),
                videoRange.rotation,
                thumbPartToAverage.takeIf { it != 0.0 } ?: 1.0
            )
        }
        val totalThumbsCount = videoRangeMetas.sumBy { it.thumbsCount }
        return ResultVideoThumbsMeta(
            totalDurationMicroSec = totalDurationMicroSec,
            totalThumbsCount = totalThumbsCount,
            videoRangesThumbsMeta = videoRangeMetas,
            durationScreenScaleMicroSec = durationScreenScaleMicroSec
        )
    }

    private fun prepareBitmapSlots(resultMeta: ResultVideoThumbsMeta) {
        // Builds a new map in meta order; a uuid seen before keeps its bitmaps at matching indices
        // (a list of 5 shrunk to 3 keeps the first 3, one grown to 7 gets nulls at 5 and 6), and
        // uuids absent from the new meta are dropped.
        bitmaps = resultMeta.videoRangesThumbsMeta.map { meta ->
            val bitmaps: MutableList<Bitmap?>? = this.bitmaps[meta.uuid]
            meta.uuid to MutableList(meta.thumbsCount) { i ->
                bitmaps?.getOrNull(i)
            }
        }.toMap(LinkedHashMap())
    }

    private fun collectThumbnail(uuid: ParcelUuid, index: Int, bitmap: Bitmap?) {
        if (isInterrupted) {
            return
        }

        // getValue throws for a uuid without a slot list, and an index outside 0 until thumbsCount
        // throws as well.
        val bitmaps: MutableList<Bitmap?> = this.bitmaps.getValue(uuid)
        // A null result for index 0 is ignored so an existing first frame is not erased; null at
        // any other index clears that slot.
        if (index != 0 || bitmap != null) {
            bitmaps[index] = bitmap
        }
        // Sends the live map itself after each bitmap, not a copy.
        sender.sendThumbs(this.bitmaps)
    }

    /**
     * List order is the fallback order used by collectIndices and collectFirstFrames.
     */
    private fun createCollectors() = listOf(
        FFmpegThumbCollector(context, thumbListener),
    )

    /**
     * totalThumbsCount is the sum of the per-video thumbsCount; durationScreenScaleMicroSec is the
     * span one screen of numPerScreen thumbs covers.
     */
    internal data class ResultVideoThumbsMeta(
        val totalDurationMicroSec: Long,
        val totalThumbsCount: Int,
        val videoRangesThumbsMeta: List<SingleVideoRangeThumbsMeta>,
        val durationScreenScaleMicroSec: Long,
    ) {
        data class SingleVideoRangeThumbsMeta(
            val uuid: ParcelUuid,
            val startOnSourceMicroSec: Long,
            val durationMicroSec: Long,
            val thumbsCount: Int,
            val rotation: Rotation,
            val lastThumbRemainderPart: Double,
        )
    }
}
