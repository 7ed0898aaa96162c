/*
 * Turns editor state into finished exports and cover previews. exportAsync asks the ExportPlanner
 * for a list of ExportParams, then rewrites each one: it may add a watermark, it settles the final
 * resolution and output size, and it may rescale some drawables. exportParamsAsync then runs the
 * ExportTask2 export for each plan in turn on the IO dispatcher and pairs each result with timing
 * and source statistics. requestPreviewAsync either renders a cover frame from the first video
 * range or reuses a cover the caller already supplied.
 */
package app.export

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import app.android.getDisplayName
import app.android.toPx
import app.audio.decode.FrameExtractor
import app.export3.ExportParams
import app.export3.ExportPlanner
import app.export3.ExportProgressListener
import app.export3.ExportResultData
import app.export3.ExportTaskParams
import app.export3.PreviewResult2
import app.export4.CoverSaver
import app.export4.VideoInfo
import app.mask.video.RendererFactory
import app.media.gallery.VideoMetadataReader
import app.render.AppDispatchers
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.Resolutions
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import effects.util.DurationHelper
import effects.util.FeatureFlags
import effects.util.addWatermark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import watermark.BitmapWatermarkFactory
import watermark.ResourceBitmapProvider
import watermark.WatermarkAlignment
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class EditorExportDataProvider(
    private val context: Context,
    private val imageSaverHelper: CoverSaver,
    private val previewOffsetMs: Long,
    private val exportManager: ExportTask2,
    private val maskRendererFactory: RendererFactory,
    private val videoDecoderFactory: VideoPlayerFactory,
    private val exportParamsProvider: ExportPlanner,
    private val mediaSizeResolver: MediaSizeResolver,
    private val hardwareClassProvider: HardwareClassProvider,
) : ExportDataProvider {

    /**
     * The scope is bound to the main dispatcher, but each async block here switches to the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(AppDispatchers.getMainDispatcher())

    /**
     * Exports run one after another inside a single coroutine, so the Deferred completes only
     * after every plan has finished, giving one ExportResultData per plan in the same order.
     */
    private fun exportParamsAsync(
        params: List<ExportParams>,
        progressListener: ExportProgressListener,
    ): Deferred<List<ExportResultData>> = scope.async(AppDispatchers.getIoDispatcher()) {
        params.map { param ->
            val start = SystemClock.elapsedRealtimeNanos()
            // exportTaskDurationMs measures the wall time of this call alone; if the export fails,
            // getOrNull yields null and exportedVideoDurationMs becomes 0.
            val exportResult = exportManager.export(context, param, progressListener)
            val durations = DurationHelper()
            // For each source, getTotalPosition turns offset 0 and the range's playback duration
            // into the startMs and endMs values for that index.
            durations.setRanges(param.videoRangeList.data)
            val stats = VideoInfo(
                exportTaskDurationMs = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - start),
                exportedVideoDurationMs = exportResult.getOrNull()?.durationMs ?: 0,
                size = param.size,
                aspectRatio = param.aspectRatio.aspect,
                effects = param.effects,
                musicEffects = param.musicEffects,
                sources = param.videoRangeList.data.mapIndexed { index, range ->
                    VideoInfo.VideoInfoRange(
                        title = range.contentUri.getDisplayName(context),
                        type = range.type.name.lowercase(Locale.ENGLISH),
                        duration = range.sourceDurationMs,
                        startMs = durations.getTotalPosition(index, 0),
                        endMs = durations.getTotalPosition(index, range.getPlaybackDuration().toInt()),
                    )
                }
            )

            ExportResultData(result = exportResult, info = stats)
        }
    }

    override fun cancelExport() = exportManager.cancel()

    override fun exportAsync(
        params: ExportTaskParams, progressListener: ExportProgressListener
    ): Deferred<List<ExportResultData>> {
        // Planning and the rewriting of each plan run on the calling thread before exportAsync
        // returns, and that includes opening the metadata reader for unspecified resolutions; only
        // the exports themselves are deferred.
        val planned = exportParamsProvider.plan(
            effects = params.effects,
            videoRangeList = params.videoRanges,
            musicEffects = params.musicEffects,
            videoVolume = params.videoVolume
        ).map { planned ->
            val exportEffects = if (!FeatureFlags.isFlagOneEnabled()) {
                // The watermark is added only when flag one is off, and only to the effects kept
                // by filterByDrawType(5).
                planned.effects.filterByDrawType(5)
                    .addWatermark(
                        watermarkBuilder = BitmapWatermarkFactory(ResourceBitmapProvider(context)),
                        alignment = WatermarkAlignment.BottomRightAlignment(
                            marginRightPx = 16.toPx()
                        )
                    )
            } else {
                planned.effects
            }
            val resolution = planned.resolution
            // Each branch yields a pair of the resolution to record and the output size in pixels.
            val size = when (resolution) {
                is Resolutions.UnspecifiedResolution -> {
                    // unresolved resolution simply means that we use resolution of input video
                    val metadata = planned.videoRangeList.data.first().contentUri
                        .let { uri -> VideoMetadataReader.open(context, uri) }
                    // The rotation swaps the dimensions, so a 1920x1080 stream with rotation 90
                    // gives Size(1080, 1920). If the reader cannot be opened, the size is Size(0,
                    // 0). use closes the reader once the size is read. first() requires at least
                    // one video range.
                    val size = metadata?.use { metadata ->
                        metadata.rotation.let { rotation ->
                            if (rotation == 90 || rotation == 270) Size(
                                metadata.videoHeight,
                                metadata.videoWidth
                            ) else Size(metadata.videoWidth, metadata.videoHeight)
                        }
                    } ?: Size(0, 0)
                    resolution to size
                }

                is Resolutions.Resolution -> {
                    val resolvedResolution = mediaSizeResolver.coerceResolution(resolution)
                    val size = mediaSizeResolver.resolveSize(resolution, params.aspect)
                    resolvedResolution to size
                }

                is Resolutions.OriginalResolution -> {
                    // The original resolution is replaced by the optimal resolution for the
                    // device's hardware class, and then coerced and sized like an explicit
                    // resolution.
                    val originalResolution = hardwareClassProvider.getHardwareClass().optimalResolution
                    val resolvedResolution =
                        mediaSizeResolver.coerceResolution(originalResolution)
                    val size =
                        mediaSizeResolver.resolveSize(originalResolution, params.aspect)
                    resolvedResolution to size
                }
            }

            val (userResolution, userResolutionSize) = size
            // Rescaling happens only when the caller gave a video resolution that differs from the
            // planned one.
            params.videoResolution?.let { videoResolution ->
                if (videoResolution != planned.resolution) {
                    // The scale is the new output width divided by that resolution's size, so a
                    // width of 1920 against a size of 1080 gives about 1.78.
                    val scale = userResolutionSize.width / videoResolution.size.toFloat()
                    // The stack is copied, cleared and refilled in its original order; drawables
                    // of types 7, 2 or 6 are scaled in place before they are added back.
                    val drawables = exportEffects.visualStack.toMutableList()
                    exportEffects.visualStack.clear()
                    drawables.forEach { timedEffect ->
                        val type = timedEffect.drawable.type
                        if (type == 7 || type == 2 || type == 6) timedEffect.applyScale(
                            scale
                        )
                        exportEffects.visualStack.add(timedEffect)
                    }
                }
            }
            // All other planned fields carry over unchanged.
            planned.copy(
                resolution = userResolution,
                aspectRatio = params.aspect,
                effects = exportEffects,
                size = userResolutionSize,
            )
        }

        return exportParamsAsync(planned, progressListener)
    }

    override fun requestPreviewAsync(params: ExportTaskParams): Deferred<Result<PreviewResult2>> =
        scope.async(AppDispatchers.getIoDispatcher()) {
            var previewUri: Uri? = null
            // Uri.EMPTY means no cover was supplied. In that case the frame at previewOffsetMs of
            // the first range is rendered with the current effects and saved as the cover. A
            // missing range, a failed extraction or a failed save each leave previewUri null.
            if (params.coverUri == Uri.EMPTY) {
                params.videoRanges.data.firstOrNull()?.let { firstRange ->
                    FrameExtractor.extractFrame(
                        context,
                        maskRendererFactory,
                        videoDecoderFactory,
                        firstRange.contentUri,
                        params.effects,
                        previewOffsetMs,
                        params.coverFrameSize,
                        firstRange.getDrawParams(),
                    )
                }?.let { bitmap -> imageSaverHelper.saveCover(bitmap) }?.also { uri ->
                    previewUri = uri
                }
            } else {
                previewUri = params.coverUri
            }
            // A null previewUri turns into a failed Result instead of an exception thrown from the
            // Deferred.
            previewUri?.run { Result.success(PreviewResult2(this)) }
                ?: Result.failure(IllegalStateException("Could not load preview for export!"))
        }
}
