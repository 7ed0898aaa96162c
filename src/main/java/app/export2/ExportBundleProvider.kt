/*
 * Builds the data bundle for an export on a background coroutine, using the editor session file
 * and the given video infos. `start` gathers three payloads: an analytics JSON string, the music
 * effects, and a JSON array of pixelate regions. It wraps them together with the caller's input.
 * The analytics and pixelate builders re-read the session file through `SessionJsonSerializer` on
 * each call. `collectEffectNames` turns each effect's numeric drawable type into an `EffectKeys`
 * name, and hands types 2 and 7 to `fenneNorKey`, which matches them by uuid.
 */
package app.export2

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import app.android.TimeUtils
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.export3.ExportStarter
import app.export4.VideoInfo
import app.media.gallery.EffectKeys
import app.media.gallery.SessionSerializer
import app.render.AppDispatchers
import com.fenriro.sdk.core.effects.FloatQuadParams
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.ve.flow.export.MusicEffectExportData
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import com.fenriro.sdk.core.effects.UriEffect
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import video.effect.EffectRegistry

class ExportBundleProvider(
    private val sessionHelper: EditorApi,
    private val sessionSerializer: SessionSerializer
) : ExportStarter {

    /**
     * Own scope on the IO dispatcher, so the session file reads in each `start` call run off the
     * caller's thread.
     */
    private val scope = CoroutineScope(AppDispatchers.getIoDispatcher())

    /**
     * Returns a `Deferred` at once. The inner bundle holds the three payloads, and the outer
     * bundle pairs it with `inputData`, which may be null.
     */
    override fun start(
        inputData: Parcelable?,
        videosInfo: List<VideoInfo>
    ): Deferred<Bundle> = scope.async {
        Bundle().apply {
            putString("analytics", buildAnalytics(videosInfo))
            putParcelableArray("audio", loadMusicEffects().toTypedArray())
            putString("pixelate", buildPixelateJson(videosInfo))
        }.let { output ->
            bundleOf(
                "export_input" to inputData,
                "export_output" to output
            )
        }
    }

    private fun buildAnalytics(videos: List<VideoInfo>): String {
        // Only Fenne Nor params are kept, so that `fenneNorKey` can find text and sticker details
        // for each video's effects.
        val timedEffects = SessionJsonSerializer.getAllEffects(sessionHelper.file)
            .filterIsInstance<SerializableFenneNorParams>()
        val allSources = videos.flatMap { it.sources }

        // `JSONObject` turns the nested lists and maps into JSON arrays and objects.
        // `video_duration` uses only the first video's exported duration, or 0 for an empty list.
        // `video_count` counts distinct sources, so two equal sources count once.
        return mapOf(
            "video_duration" to TimeUtils.formatDuration(
                videos.firstOrNull()?.exportedVideoDurationMs ?: 0L
            ),
            "video_resolutions" to videos.map { it.size.toString() }.distinct(),
            "camera_effects" to sessionSerializer.deserializeCameraEffects().distinct(),
            "post_processing_effects" to videos
                    .map { collectEffectNames(it.effects, timedEffects) }
                    .flatten().distinct(),
            "video_count" to allSources.distinct().size,
            "video_sources" to allSources.distinct().map { source ->
                mapOf(
                    "title" to source.title,
                    "type" to source.type,
                    "duration" to source.duration,
                    "startTime" to TimeUtils.formatTime(source.startMs.toLong()),
                    "endTime" to TimeUtils.formatTime(source.endMs.toLong())
                )
            }
        ).let { JSONObject(it).toString() }
    }

    /**
     * One entry is added per (video, param) pair whose uuid finds a `VisualTimedEffect` with a
     * non-null `FloatQuadParams` buffer, so a region used in two videos appears twice.
     */
    private fun buildPixelateJson(videos: List<VideoInfo>): String {
        val params = SessionJsonSerializer.getPixelateEffects(sessionHelper.file)
        val result = mutableListOf<ExportBlurData>()

        for (video in videos) {
            for (param in params) {
                val effect = video.effects
                    .findEffect(param.uuid.uuid) as? VisualTimedEffect ?: continue
                val renderEffect = effect.drawable as RenderableEffect
                val renderParams = renderEffect.renderParamsProvider

                if (renderParams is FloatQuadParams && renderParams.buffer != null) {
                    val buffer = requireNotNull(renderParams.buffer)
                    // The buffer is copied out and then rewound to position zero, so later readers
                    // still see the whole buffer rather than an exhausted one.
                    val values = FloatArray(buffer.capacity()).also { arr ->
                        buffer.get(arr)
                        buffer.rewind()
                    }
                    // Quad corners: (0, 1) is the first point, (6, 7) the opposite one
                    var (left, top) = values[0] to values[1]
                    var (right, bottom) = values[6] to values[7]

                    val videoWidth = video.size.width.toFloat()
                    val videoHeight = video.size.height.toFloat()
                    val hSize = right - left
                    val vSize = bottom - top
                    // Moves left/top from the first corner to the quad centre, e.g. left 100 and
                    // right 300 give hSize 200 and a centre x of 200.
                    left += hSize / 2f
                    top += vSize / 2f

                    // Holds the larger frame side. With a 1920x1080 frame and size 200, a
                    // rectangle gives 200/1920/2 ≈ 0.052, exported as 5.2. A circle gives
                    // hypot(200,200) ≈ 282.8, divided by 1920 ≈ 0.147, exported as 14.7. Any other
                    // shape exports 0.
                    val diagonal = max(videoWidth, videoHeight)
                    val size = max(hSize, vSize)
                    val reactSize = if (FenneNor.BlurEffect.ShapeType.isRectangle(param.shape)) {
                        size / diagonal / 2f
                    } else if (FenneNor.BlurEffect.ShapeType.isCircle(param.shape)) {
                        hypot(size.toDouble(), size.toDouble()).toFloat() / diagonal
                    } else {
                        0f
                    }

                    // Centre and size are exported as percentages of the video frame
                    result.add(
                        ExportBlurData(
                            param.uuid.toString(), param.shape,
                            param.startOnTimelineMs, param.startOnTimelineMs + param.effectDurationMs,
                            ExportBlurData.CoordinateParams(
                                left / videoWidth * 100f, top / videoHeight * 100f,
                                videoWidth, videoHeight, reactSize * 100f
                            )
                        )
                    )
                }
            }
        }

        // Each entry is serialized by `ExportDataSerializer`. When no region matched, the result
        // is an empty JSON array.
        return JSONArray().apply {
            result.forEach { put(ExportDataSerializer.toJson(it)) }
        }.toString()
    }

    /**
     * Maps each session music param to export data that carries the source title, type and URI,
     * which `start` stores as a parcelable array.
     */
    private fun loadMusicEffects(): List<MusicEffectExportData> =
        SessionJsonSerializer.getMusicEffects(sessionHelper.file).map { param ->
            MusicEffectExportData(param.sourceTitle, param.type, param.sourceUri)
        }

    /**
     * Walks the visual stack and then the speed stack. Unknown type codes and failed registry
     * lookups give null and are left out, so the list may hold duplicates that the caller removes.
     */
    private fun collectEffectNames(
        effects: Effects,
        timedEffects: List<SerializableFenneNorParams>
    ): List<String> {
        val names = ArrayList<String>()

        (effects.visualStack + effects.speedStack).forEach { effect ->
            // Numeric type code of the effect's drawable
            val type = effect.drawable.type
            val key = when (type) {
                0 -> {
                    // Type 0 is cast to `VisualTimedEffect`; any other class would throw here. The
                    // key comes from the cache file name without its extension, e.g.
                    // /cache/warm.png gives warm.
                    val cacheKey = (effect as VisualTimedEffect).drawable.cacheKey
                    EffectKeys.colorKey(File(cacheKey).nameWithoutExtension)
                }

                // Looks the effect up by the drawable's simple class name. A class missing from
                // the registry yields null and no name.
                1 -> EffectRegistry.findIdentifierByClassName(
                    effect.drawable::class.java.simpleName
                )?.let { EffectKeys.timeKey(it) }

                2, 7 -> fenneNorKey(effect, timedEffects)

                3 -> EffectRegistry.findIdentifierByClassName(
                    effect.drawable::class.java.simpleName
                )?.let { EffectKeys.fxKey(it) }

                4 -> {
                    val uri = (effect as VisualTimedEffect).drawable as UriEffect
                    // Uses the mask URI's last path segment, falling back to an empty string when
                    // the URI or its segment is null.
                    EffectKeys.maskKey(uri.uri?.lastPathSegment.orEmpty())
                }

                8 -> EffectRegistry.findIdentifierByClassName(
                    effect.drawable::class.java.simpleName
                )?.let { EffectKeys.transitionKey(it) }

                else -> null
            }
            key?.let(names::add)
        }
        return names
    }

    /**
     * Takes the first param whose uuid equals the drawable's uuid. Text yields a key from its text
     * content and Sticker a key from its title; no match or any other subtype yields null.
     */
    private fun fenneNorKey(
        effect: TimedEffect<*>,
        timed: List<SerializableFenneNorParams>
    ): String? {
        val holderUuid = effect.drawable.uuid
        val fenneNor = timed.find { it.uuid.uuid == holderUuid }

        return when (fenneNor) {
            is SerializableFenneNorParams.Text ->
                EffectKeys.textKey(fenneNor.appearanceParams.text)

            is SerializableFenneNorParams.Sticker ->
                EffectKeys.gifKey(fenneNor.title)

            else -> null
        }
    }
}
