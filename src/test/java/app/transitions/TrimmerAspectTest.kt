/*
 * Checks EditorAspectSettings.Original against clip sizes faked through Robolectric's
 * ShadowMediaMetadataRetriever, and that a Free setting survives a Bundle parcel round trip.
 * clip() writes a small file, registers only the width, height and rotation it is given for that
 * file's data source, and wraps the file in a 3000 ms VideoRecordRange. The Koin module with the
 * default aspect ratio provider is loaded before each test and unloaded after, leaving the
 * Application's own modules in place.
 */
package app.transitions

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import app.editor2.EditorAspectSettingsProvider
import app.media2.AspectRatioProvider
import app.media2.DefaultAspectRatioProvider
import app.media2.ViewMode
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.EditorAspectSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The "Original" aspect follows the first clip, as the trimmer's aspect panel offers it. */
@RunWith(RobolectricTestRunner::class)
class TrimmerAspectTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    // The Application starts Koin; the default ratio the aspects fall back to is added here.
    private val aspects = module { single<AspectRatioProvider> { DefaultAspectRatioProvider() } }

    @Before
    fun koin() = loadKoinModules(aspects)

    @After
    fun stop() = unloadKoinModules(aspects)

    /**
     * The 16 zero bytes only make the file exist; what the retriever reports comes from the
     * shadow.
     */
    private fun clip(name: String, width: Int?, height: Int?, rotation: Int?): VideoRecordRange {
        val file = File(context.cacheDir, "$name.mp4").apply { writeBytes(ByteArray(16)) }
        val uri = Uri.fromFile(file)
        val source = DataSource.toDataSource(context, uri)
        // A null argument leaves that key unregistered, which is how the no-size test gives a clip
        // without dimensions.
        width?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$it") }
        height?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$it") }
        rotation?.let { ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "$it") }
        return VideoRecordRange(
            durationMs = 3000, speed = 1f, sourceUri = uri,
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
    }

    @Test
    fun originalAspectFollowsTheFirstClipTurnedByItsRotation() {
        // The cast throws if the provider's default is any other kind of setting.
        val original = EditorAspectSettingsProvider().provide().default as EditorAspectSettings.Original
        original.setVideoRanges(listOf(clip("portrait", 1280, 960, 90), clip("wide", 1920, 1080, 0)))
        // The first clip, 1280 by 960 turned 90 degrees, reads as 960 by 1280, so 960 / 1280 =
        // 0.75; the second clip does not count.
        assertEquals(0.75, original.aspectRatio.aspect, 1e-9)

        original.setVideoRanges(listOf(clip("wide2", 1920, 1080, 0)))
        // A new list replaces the ratio: 1920 by 1080 with no rotation gives 1920 / 1080.
        assertEquals(1920.0 / 1080.0, original.aspectRatio.aspect, 1e-9)
    }

    @Test
    fun clipWithoutSizeKeepsThePreviousRatio() {
        val original = EditorAspectSettings.Original()
        original.setVideoRanges(listOf(clip("nosize", null, null, null)))
        // 0.5625 is 9 / 16, the ratio held before the call, kept because the clip gives no size.
        assertEquals(0.5625, original.aspectRatio.aspect, 1e-9)
    }

    @Test
    fun freeAspectKeepsItsRatioThroughTheTrimmerArgumentsParcel() {
        val args = Bundle().apply { putParcelable("EXTRA_ASPECT_SETTINGS", EditorAspectSettings.Free(AspectRatio(4.0 / 3.0))) }
        val parcel = Parcel.obtain()
        try {
            args.writeToParcel(parcel, 0)
            // Rewinds so the Bundle is read from the start of what was written.
            parcel.setDataPosition(0)
            // The class loader lets getParcelable find the EditorAspectSettings classes when it
            // unpacks the entry.
            val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = EditorAspectSettings::class.java.classLoader }
            val free = restored.getParcelable<EditorAspectSettings>("EXTRA_ASPECT_SETTINGS") as EditorAspectSettings.Free
            assertEquals(4.0 / 3.0, free.aspectRatio.aspect, 1e-9)
        } finally {
            // Recycling in finally returns the parcel even when an assertion fails.
            parcel.recycle()
        }
    }
}
