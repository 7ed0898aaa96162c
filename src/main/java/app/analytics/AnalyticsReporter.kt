/*
 * Turns analytics events into a key and a JSON parameter string and passes both to a property
 * setter. report picks the key first, drops events that have none, and only then builds the
 * parameters. Init and open events get OS, SDK and license token fields. An export finish instead
 * gathers the aspect label, resolutions, effect keys, durations and sources from every export
 * result. Effect keys come from extension properties that map timed, music and equalizer effects
 * to string identifiers.
 */
package app.analytics

import analytics.Analytics
import analytics.AnalyticsEvent
import android.os.Build
import android.util.Log
import app.android.toTime
import app.android.toTimeString
import app.aspect.AspectSettingsProvider
import app.license.LicensePropertySetter
import app.license.FenriroLicenseManager as LicenseManager
import app.media.gallery.EffectKeys
import app.media.gallery.SessionSerializer
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.veui.data.EditorAspectSettings
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.core.effects.UriEffect
import effect.timed.VisualTimedEffect
import export.result.ExportResult2
import org.json.JSONObject
import video.effect.EffectRegistry
import java.io.File
import kotlin.math.abs

class AnalyticsReporter(
    private val sender: LicensePropertySetter,
    private val sessionSerializer: SessionSerializer,
    private val aspectsProvider: AspectSettingsProvider,
) : Analytics.AnalyticsListener {

    /**
     * Returns the label of the first provided aspect whose ratio lies within 1e-05 of the given
     * value. It gives null when no aspect matches, or when the match is not one of the five listed
     * kinds.
     */
    private fun findAspectLabel(aspect: Double) =
        aspectsProvider.allAspects.find { abs(it.aspectRatio.aspect - aspect) < 1e-05 }?.let {
        when (it) {
            is EditorAspectSettings.Original -> "original"
            is EditorAspectSettings._16_9 -> "16x9"
            is EditorAspectSettings._4_3 -> "4x3"
            is EditorAspectSettings._4_5 -> "4x5"
            is EditorAspectSettings._9_16 -> "9x16"
            else -> null
        }
    }

    // Maps every timed effect to its analytics key by the drawable's type code
    private val Effects.effects: List<String>
        get() = (this.visualStack + this.speedStack).mapNotNull {
            // Type codes outside the listed cases produce null, and mapNotNull drops them from the
            // result.
            when (it.drawable.type) {
                // Keeps the cache key up to its last separator, so a key like a/b/c yields a/b.
                0 -> (it as VisualTimedEffect).drawable.cacheKey.substringBeforeLast(File.separator)
                1, 3, 8 -> EffectRegistry.findIdentifierByClassName(it.drawable.javaClass.simpleName)
                2 -> EffectKeys.gifKey(it.drawableUuid.toString())
                // A mask whose URI is null still yields a key, built from an empty path segment.
                4 -> EffectKeys.maskKey(((it as VisualTimedEffect).drawable as UriEffect).uri?.lastPathSegment.orEmpty())
                6 -> EffectKeys.pixelateKey(it.drawableUuid.toString())
                7 -> EffectKeys.fxKey(it.drawableUuid.toString())
                else -> null
            }
        }

    /**
     * Entries without an equalizer effect are skipped; the others are keyed by the effect's class
     * name.
     */
    private val List<TimelineEffect>.equalizerEffects
        get() = mapNotNull { it.equalizerEffect?.let { effect -> EffectRegistry.findIdentifierByClassName(effect.javaClass.simpleName) } }

    private val List<TimelineEffect>.musicEffects
        get() = this.mapNotNull { if (it is EditorMusicEffect) EffectKeys.audioKey(it.sourceTitle) else null }

    private val commonParams
        get(): Map<String, String> = mapOf(
            "os_version" to Build.VERSION.RELEASE,
            "sdk_version" to "1.26.4"
        )

    private val authParams: Map<String, String>
        get() {
            // The license client type's enum name, lowercased, is the only auth field.
            val tokenName = LicenseManager.licenseInfo.clientType.name.lowercase()
            return mapOf(
                "token" to tokenName
            )
        }

    /**
     * Only these three events have keys; any other event yields null, and report drops it.
     */
    private fun reportEventKey(event: AnalyticsEvent) =
        when (event) {
            is VideoEditorEvent.VideoEditorInit ->
                "init"
            is VideoEditorEvent.VideoEditorOpened ->
                "present"
            is ExportResult2.ExportFinished ->
                "export"
            else -> null
        }

    private fun reportEventParams(event: AnalyticsEvent, ): String {
        val params: Map<String, Any?> = when (event) {
            is VideoEditorEvent.VideoEditorInit -> {
                commonParams + authParams
            }
            is VideoEditorEvent.VideoEditorOpened -> {
                // Opened events put the lowercased name of the entry screen ahead of the shared
                // fields.
                mapOf("entry_point" to event.entryPoint.name.lowercase()) + commonParams + authParams
            }
            is ExportResult2.ExportFinished -> {
                val r = event.info

                // Export parameters carry the common fields but no auth token.
                mapOf<String, Any?>(
                    "export_success" to event.exportSuccess,
                    "aspectRatio" to r.mapNotNull { findAspectLabel(it.aspectRatio) }.firstOrNull(),
                    "video_resolutions" to r.map { it.size.toString() },
                    "camera_effects" to sessionSerializer.deserializeCameraEffects().toList(),
                    "post_processing_effects" to r.flatMap {
                        it.effects.effects + it.musicEffects.musicEffects + it.musicEffects.equalizerEffects
                    },
                    "export_duration" to r.sumOf { it.exportTaskDurationMs }.toTime(),
                    "video_duration" to (r.firstOrNull()?.exportedVideoDurationMs ?: 0L).toTime(),
                    "video_count" to r.size,
                    "video_sources" to r.flatMap { it.sources }.map {
                        mapOf(
                            "title" to it.title,
                            "type" to it.type,
                            "startTime" to it.startMs.toTimeString(),
                            "endTime" to it.endMs.toTimeString()
                        )
                    },
                ) + commonParams
            }
            else -> emptyMap()
        }
        // JSONObject turns the nested lists and maps into JSON arrays and objects before the
        // string is built.
        return JSONObject(params).toString()
    }

    override fun report(event: AnalyticsEvent) {
        val key = reportEventKey(event)
        // Events without a key are logged as a warning and never sent.
        if (key.isNullOrEmpty()) {
            Log.w("FenriroAnalyticsReporter", "Key for $event is missing!")
            return
        }

        val params = reportEventParams(event)
        Log.d("FenriroAnalyticsReporter", "Report: $key - $params")
        // The key names the property and the JSON string becomes its value.
        sender.setProperty(key, params)
    }

}
