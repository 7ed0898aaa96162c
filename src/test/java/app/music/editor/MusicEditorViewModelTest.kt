package app.music.editor

import android.net.Uri
import android.util.Range
import android.util.Size
import androidx.fragment.app.Fragment
import app.alert.EditorAlertShower
import app.audio.decode.EqualizerFilter
import app.audio.decode.FFmpegRunner
import app.editor.DefaultAspectRatioProvider
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.MediaTrack
import app.media.MediaDurationReader
import app.media.gallery.TrackDataValidator
import app.media.gallery.createDurationFormatter
import app.media2.MediaMetadataSource
import app.media2.VibratorHelper
import app.music.editor2.EditMusicExoPlayer
import app.music.editor2.EffectItemsController
import app.music.editor2.MusicEditorConfig
import app.music.editor2.createMusicEditorActionProvider
import app.ui.UiRequestContract
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import models.MusicActionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.lang.reflect.Proxy
import java.util.UUID

/** The music editor's view model: a picked track joins the timeline and the store, and its volume is kept. */
@RunWith(RobolectricTestRunner::class)
class MusicEditorViewModelTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @After
    fun tearDown() = stopKoin()

    private fun musicViewModel(): MusicEditorViewModel {
        val koin = GlobalContext.get()
        val audioDuration = koin.get<MediaDurationReader>(named("audioDurationExtractor"))
        val notReady = proxy<VideoPlayer> { if (it == "isReady" || it == "isSizeSupported") false else null }
        val metadata = proxy<MediaMetadataSource> { if (it == "getDuration") 8_000L else null }
        val vm = MusicEditorViewModel(
            ctx, PlayerPool(VideoPlayerFactory { notReady }), koin.get(), koin.get(), proxy { Size(720, 1280) },
            koin.get(), VibratorHelper(ctx), createDurationFormatter(), koin.get(), ScaleMode.CENTER_INSIDE,
            app.media2.DefaultAspectRatioProvider(), DefaultAspectRatioProvider(), MusicEditorConfig(),
            EditMusicExoPlayer(ctx, audioDuration), createDurationFormatter(), createMusicEditorActionProvider(emptyList()),
            TrackDataValidator(audioDuration), proxy<UiRequestContract<TrackData, Fragment>> { null }, metadata,
            koin.get<MediaTrack>(), koin.get(), EqualizerFilter(FFmpegRunner(ctx)),
            EffectItemsController(emptyList(), ctx, android.R.drawable.ic_delete), EditorAlertShower(), koin.get(),
            ThumbCollectorRegistry(ctx)
        )
        // the video is 20 s long, as the thumbnail collector reports it
        vm.onMeta(ThumbCollectorThread.ResultVideoThumbsMeta(20_000_000L, 0, emptyList(), 0L))
        return vm
    }

    @Test
    fun anAddedTrackIsSelectedStoredAndKeepsItsVolume() {
        val vm = musicViewModel()
        val koin = GlobalContext.get()
        vm.getEffectParams().observeForever { }

        vm.addTrack(TrackData(UUID.randomUUID(), "Song", Uri.parse("file:///music/song.wav"), "Band"))
        repeat(50) { if (vm.effectsLive.value.isNullOrEmpty()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        ShadowLooper.idleMainLooper()

        val added = vm.effectsLive.value!!.single()
        assertEquals("Song", added.sourceTitle)
        assertEquals(8_000L, added.effectDurationMs)
        assertEquals(added.uuid, vm.selectedEffectLive.value!!.uuid)
        assertTrue(vm.hasChanges())

        vm.setEffectVolume(0.4f)
        vm.applyTrim(Range(0f, 50f))
        ShadowLooper.idleMainLooper()

        val stored = koin.get<EffectsStore>().getEffectItems().filterIsInstance<EditorMusicEffect>().single()
        assertEquals(0.4f, stored.volume)
        assertEquals(4_000L, stored.effectDurationMs)
        assertEquals(0.4f, vm.effectsLive.value!!.single().volume)
    }

    @Test
    fun recordingNeedsVideoLeftAfterThePlayhead() {
        val vm = musicViewModel()
        vm.getMusicEventsLive().observeForever { }
        vm.positionLive.value = 19_950
        vm.onRecordClick()
        assertEquals(MusicActionState.RecordingTooShort, vm.getMusicEventsLive().value!!.getContentIfNotHandled())
        assertEquals(null, vm.recordingPermissionLive.value)
    }
}
