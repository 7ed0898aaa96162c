/*
 * Checks that Analytics, once initialized with an AnalyticsReporter, turns one finished export
 * into exactly one property on the reporter's property setter. The key is "export" and the value
 * is a JSON object. A Java dynamic proxy stands in for the session serializer. When the licence
 * manager is the setter, the tests expect both the licence-init callback and sending an event to
 * throw IllegalArgumentException.
 */
package app.analytics

import analytics.Analytics
import android.util.Size
import app.editor2.EditorAspectSettingsProvider
import app.export4.VideoInfo
import app.license.FenriroLicenseManager
import app.license.LicensePropertySetter
import app.media.gallery.SessionSerializer
import com.fenriro.sdk.ve.effects.Effects
import export.result.ExportResult2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /** The camera effects the session recorded; nothing else of the session is read. */
    private val session = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionSerializer::class.java)) { _, m, _ ->
        if (m.name == "deserializeCameraEffects") listOf("mask:neon") else null
    } as SessionSerializer

    /**
     * One video of 720x1280 with a single range titled "clip"; the first test expects video_count
     * 1 and that title back in video_sources.
     */
    private val export = ExportResult2.ExportFinished(
        listOf(
            VideoInfo(
                1500L, 2000L, Size(720, 1280), 16.0 / 9, Effects(), emptyList(),
                listOf(VideoInfo.VideoInfoRange("clip", "video", 2000L, 0, 2000))
            )
        ), true
    )

    @Test
    fun loggedExportReachesTheReporterAndItsPropertySetter() {
        // Every setProperty call is recorded, so sent.single() below also asserts that exactly one
        // property was sent.
        val sent = mutableListOf<Pair<String, String>>()
        val setter = object : LicensePropertySetter {
            override fun setProperty(key: String, value: String) {
                sent += key to value
            }
        }
        // Both tests call initialize before sendEvent, each with its own setter.
        Analytics.initialize(AnalyticsReporter(setter, session, EditorAspectSettingsProvider()))

        Analytics.sendEvent(export)

        // single() throws if no property or several were sent.
        val (key, value) = sent.single()
        assertEquals("export", key)
        val json = JSONObject(value)
        assertEquals("16x9", json.getString("aspectRatio"))
        assertEquals("mask:neon", json.getJSONArray("camera_effects").getString(0))
        assertEquals(1, json.getInt("video_count"))
        assertEquals("clip", json.getJSONArray("video_sources").getJSONObject(0).getString("title"))
    }

    @Test
    fun withTheRefusedLicenceTheEventsStopAtTheLicenceGate() {
        // wired as PreloadSingleDefinition does: the licence manager is the property setter
        Analytics.initialize(AnalyticsReporter(FenriroLicenseManager, session, EditorAspectSettingsProvider()))

        // The licence callback throws as well as the event send, so the refusal stops both calls.
        assertThrows(IllegalArgumentException::class.java) { EditorInitListener().onLicenseInitialized() }
        assertThrows(IllegalArgumentException::class.java) { Analytics.sendEvent(export) }
    }
}
