/*
 * Exercises MusicEditorViewModel both built by hand and inside MusicEditorFragment, which the
 * bound TrimmerLauncher opens in a Host activity. musicViewModel wires the view model from the
 * app's Koin, plus a video player that never becomes ready and a metadata source that reports 8 s
 * and 600 samples for any track, so no track is decoded; tests that open the fragment first load a
 * Koin module that hands it that view model. Tests then add tracks or voice takes, wait by polling
 * the looper, and check the EffectsStore, the session JSON, the view model's LiveData and the
 * drawn layout.
 */
package app.music.editor

import android.Manifest
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.graphics.Rect
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.appcompat.app.AppCompatActivity
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.editor2.TrimmerLauncher
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import app.media2.ViewMode
import org.junit.Assert.assertThrows
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import android.util.Range
import android.util.Size
import androidx.fragment.app.Fragment
import app.alert.EditorAlertShower
import app.audio.decode.EqualizerFilter
import app.audio.decode.FFmpegExecutable
import app.music.model.EqualizerItem
import app.audio.decode.FFmpegRunner
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import video.effect.EffectInfo2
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import app.media2.AudioSamples
import resources.EditorIds
import timeline.ViewIds
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The music editor: opened by its launcher (licence-gated); a picked track and the video volume are saved to the session. */
@RunWith(RobolectricTestRunner::class)
class MusicEditorViewModelTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Its content is a single FrameLayout carrying the container id that the editor fragment is
     * shown into.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so AppCompat finds its theme attributes when
            // it sets up the window.
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }
    }

    /** Opens the editor as the app does: through the bound TrimmerLauncher (the music editor's navigator). */
    private fun openEditor(): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // A 20 s gallery clip at normal speed; its file is never written, as only the range list
        // is handed to the launcher.
        val clip = VideoRecordRange(
            durationMs = 20_000, speed = 1f, sourceUri = Uri.fromFile(File(ctx.filesDir, "clip.mp4")),
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
        GlobalContext.get().get<TrimmerLauncher>()
            .showTrimmer(app.R.id.videoCreationFragmentContainer, WeakReference(host), VideoRangeList(listOf(clip)))
        // Runs the pending add at once, so the fragment can be found by its tag as soon as this
        // returns.
        host.supportFragmentManager.executePendingTransactions()
        return host
    }

    /** An 8 s PCM WAV track, which the device's extractor reads. */
    private fun wav(name: String): Uri {
        // 8 s of mono 16-bit samples at 8000 Hz: 8000 × 2 × 8 = 128000 bytes of silence.
        val data = ByteArray(8000 * 2 * 8)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }
        val file = File(ctx.filesDir, name).apply { writeBytes(header.array() + data) }
        val format = MediaFormat.createAudioFormat("audio/raw", 8000, 1).apply { setLong(MediaFormat.KEY_DURATION, 8_000_000L) }
        // The shadow extractor serves this 8 s raw-audio track for the file's path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
        return Uri.fromFile(file)
    }

    /** Opens the editor and picks an 8 s track of that title, as the audio browser hands it back. */
    private fun openEditorWithTrack(title: String): MusicEditorFragment {
        val fragment = openEditor().supportFragmentManager.findFragmentByTag("MusicEditorFragment") as MusicEditorFragment
        // Picking the track starts adding it; the loop below polls for up to about a second,
        // idling the main looper, until the store holds an effect.
        fragment.onTrackSelected(TrackData(UUID.randomUUID(), title, wav("track.wav"), null))
        repeat(50) { if (GlobalContext.get().get<EffectsStore>().getEffectItems().isEmpty()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        return fragment
    }

    /**
     * Builds an interface implementation that answers each call from the method name alone and
     * ignores the arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /**
     * Stops the Koin the Application started, along with any modules a test loaded into it.
     */
    @After
    fun tearDown() = stopKoin()

    private fun musicViewModel(
        presets: EffectItemsController = EffectItemsController(emptyList(), ctx, android.R.drawable.ic_delete)
    ): MusicEditorViewModel {
        val koin = GlobalContext.get()
        // The same audio duration reader serves both the ExoPlayer wrapper and the track
        // validator.
        val audioDuration = koin.get<MediaDurationReader>(named("audioDurationExtractor"))
        // it reports the clip's 20 s, as a prepared player does; otherwise a set position is snapped to the end
        val notReady = Proxy.newProxyInstance(VideoPlayer::class.java.classLoader, arrayOf(VideoPlayer::class.java)) { _, m, args ->
            when (m.name) { "isReady", "isSizeSupported" -> false; "setListener" -> (args[0] as VideoPlayer.VideoPlayerListener?)?.onDurationsChanged(listOf(0L..20_000L)); else -> null }
        } as VideoPlayer
        // getDuration answers 8000 ms and getMetadata 600 silent samples at 8000 Hz mono for any
        // track, so tracks on paths that hold no file can still be added.
        val metadata = proxy<MediaMetadataSource> { when (it) { "getDuration" -> 8_000L; "getMetadata" -> AudioSamples(8000, 1, ShortArray(600)); else -> null } }
        // The arguments follow the view model's constructor order; koin.get() fills each
        // dependency the app's module provides, while the player pool, preview size, metadata
        // source, presets and other helpers are made here.
        val vm = MusicEditorViewModel(
            ctx, PlayerPool(VideoPlayerFactory { notReady }), koin.get(), koin.get(), proxy { Size(720, 1280) },
            koin.get(), VibratorHelper(ctx), createDurationFormatter(), koin.get(), ScaleMode.CENTER_INSIDE,
            app.media2.DefaultAspectRatioProvider(), DefaultAspectRatioProvider(), MusicEditorConfig(),
            EditMusicExoPlayer(ctx, audioDuration), createDurationFormatter(), createMusicEditorActionProvider(emptyList()),
            TrackDataValidator(audioDuration), proxy<UiRequestContract<TrackData, Fragment>> { null }, metadata,
            koin.get<MediaTrack>(), koin.get(), EqualizerFilter(FFmpegRunner(ctx)),
            presets, EditorAlertShower(), koin.get(),
            ThumbCollectorRegistry(ctx)
        )
        // the video is 20 s long, as the thumbnail collector reports it
        vm.onMeta(ThumbCollectorThread.ResultVideoThumbsMeta(20_000_000L, 0, emptyList(), 10_000_000L))
        return vm
    }

    @Test
    fun anAddedTrackIsSelectedStoredAndKeepsItsVolume() {
        val vm = musicViewModel()
        val koin = GlobalContext.get()
        // An active observer keeps the effect parameters LiveData computing while the test runs.
        vm.getEffectParams().observeForever { }

        // placed at 5 s of the 20 s video, the trimmed half still fits in
        vm.positionLive.value = 5_000
        vm.addTrack(TrackData(UUID.randomUUID(), "Song", Uri.parse("file:///music/song.wav"), "Band"))
        // the track is added, then its waveform
        repeat(50) { if (vm.effectsLive.value?.singleOrNull()?.waveData == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        ShadowLooper.idleMainLooper()

        val added = vm.effectsLive.value!!.single()
        assertEquals("Song", added.sourceTitle)
        // The 600 samples and the 8000 ms both come from the metadata source built in
        // musicViewModel.
        assertEquals(600, added.waveData!!.samples.size)
        assertEquals(8_000L, added.effectDurationMs)
        assertEquals(added.uuid, vm.selectedEffectLive.value!!.uuid)
        assertTrue(vm.hasChanges())

        vm.setEffectVolume(0.4f)
        // Keeping 0 to 50 % of the 8 s track leaves 4000 ms, which the store holds once the looper
        // has run.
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
        // At 19950 ms of the 20 s video, only 50 ms are left after the playhead.
        vm.positionLive.value = 19_950
        vm.onRecordClick()
        assertEquals(MusicActionState.RecordingTooShort, vm.getMusicEventsLive().value!!.getContentIfNotHandled())
        // Too short is reported without any recording permission being asked for.
        assertEquals(null, vm.recordingPermissionLive.value)
    }

    @Test
    fun openingTheEditorFromItsLauncherStopsAtTheLicenceRefusal() {
        // The app's bindings: the equalizer presets the editor offers are licensed.
        val error = assertThrows(Exception::class.java) { openEditor() }
        // The failure may be wrapped, so the whole cause chain is searched for the licence
        // message.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("license token is undefined") })
    }

    @Test
    fun aPickedTrackAndTheVideoVolumeAreSavedToTheSessionOnDone() {
        // The view model sized by the test (the preview size is licensed), as the rule tests build it.
        loadKoinModules(module { viewModel { musicViewModel() } })
        val host = openEditor()
        val fragment = host.supportFragmentManager.findFragmentByTag("MusicEditorFragment") as MusicEditorFragment

        fragment.onTrackSelected(TrackData(UUID.randomUUID(), "Song", wav("song.wav"), "Band"))
        val store = GlobalContext.get().get<EffectsStore>()
        // Polls until the picked track has reached the store, up to 50 tries 20 ms apart.
        repeat(50) { if (store.getEffectItems().isEmpty()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        // A volume of 40 on the slider is saved as an intensity of 0.4.
        fragment.onVolumeChanged(40)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the Done button takes taps spaced by its throttle
        host.findViewById<View>(resources.EditorIds.playbackControllerDoneButton).performClick()
        ShadowLooper.idleMainLooper()

        // The session file from EditorApi must hold exactly one music effect, read back through
        // SessionJsonSerializer.
        val saved = SessionJsonSerializer.getMusicEffects(GlobalContext.get().get<EditorApi>().file).single()
        assertEquals("Song", saved.sourceTitle)
        assertEquals(8_000L, saved.effectDurationMs)
        assertEquals(0.4f, store.getIntensity())
        // Done also removes the editor fragment.
        assertEquals(null, host.supportFragmentManager.findFragmentByTag("MusicEditorFragment"))
    }

    @Test
    @Config(qualifiers = "xhdpi") // a phone's density, at which Robolectric's 35 px text lines are 17.5dp
    fun everyLaneLiesWithinTheTimeline() {
        // loadKoinModules replaces the app's view model definition, so the fragment gets this view
        // model rather than one whose presets need the licence.
        loadKoinModules(module { viewModel { musicViewModel() } })
        val host = openEditor()
        val fragment = host.supportFragmentManager.findFragmentByTag("MusicEditorFragment") as MusicEditorFragment
        val lanes = host.findViewById<ViewGroup>(app.R.id.timelineEffectContainerView)
        // Each pick waits until its lane view appears, so the fourth pass ends with four lanes.
        for (count in 1..4) {
            fragment.onTrackSelected(TrackData(UUID.randomUUID(), "Song $count", wav("song.wav"), "Band"))
            repeat(50) { if (lanes.childCount < count) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        }
        ShadowLooper.idleMainLooper()

        // the four lanes (musicTimelineCount) lie whole inside the timeline's visible part
        val timeline = Rect().also { host.findViewById<View>(app.R.id.timelineEffectEditorVideoTimelineView).getGlobalVisibleRect(it) }
        val shown = Rect().also { lanes.getGlobalVisibleRect(it) }
        // The lanes must be shown whole: their visible rect has their full height, sits inside the
        // timeline's visible rect, and fits four lanes of the first lane's height.
        assertTrue("$shown in $timeline", timeline.contains(shown) && shown.height() == lanes.height && lanes.height >= 4 * lanes.getChildAt(0).height)
    }

    @Test
    fun aTrackLaidAt5sLiesUnderThePlayheadAt8s() {
        lateinit var vm: MusicEditorViewModel
        // The definition keeps the view model it hands out, so the test drives the same one the
        // fragment uses.
        loadKoinModules(module { viewModel { musicViewModel().also { vm = it } } })
        val host = openEditor()
        val lanes = host.findViewById<ViewGroup>(app.R.id.timelineEffectContainerView)
        // Set before the pick so the track is laid at 5 s.
        vm.positionLive.value = 5_000
        (host.supportFragmentManager.findFragmentByTag("MusicEditorFragment") as MusicEditorFragment)
            .onTrackSelected(TrackData(UUID.randomUUID(), "Song", wav("song.wav"), "Band"))
        repeat(50) { if (lanes.childCount == 0) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        // the playhead at 8 s, drawn before the stand-in player's end snaps it (posted) to 20 s
        vm.positionLive.value = 8_000
        val root = host.window.decorView
        // Drawing the window to a bitmap runs the pending drawing at 8 s before the rects are
        // read.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))

        // the lane and the video row scroll with the playhead (the timeline's middle), uncut
        val lane = Rect().also { assertTrue(lanes.getChildAt(0).getGlobalVisibleRect(it)) }
        val video = Rect().also { host.findViewById<View>(app.R.id.timelineVideoContainerView).getGlobalVisibleRect(it) }
        // The 8 s track laid at 5 s spans 5 to 13 s, so the playhead at 8 s falls inside it and
        // the window's middle must lie inside the lane; the video row must reach the right edge.
        assertTrue("$lane $video", lane.left < root.width / 2 && root.width / 2 < lane.right && video.right == root.width)
    }

    @Test
    fun fadesAreRefittedIntoTheTrimmedPartOfTheTrack() {
        val vm = musicViewModel()
        vm.getEffectParams().observeForever { }
        vm.addTrack(TrackData(UUID.randomUUID(), "Song", Uri.parse("file:///music/song.wav"), "Band"))
        repeat(50) { if (vm.effectsLive.value.isNullOrEmpty()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        ShadowLooper.idleMainLooper()
        vm.setEffectStartOffset(3_000)
        vm.setEffectTrimOffset(1_000)

        // 8 s track trimmed to 25..75 %: 4 s are left, and each fade may take at most half of them
        vm.setTrimRange(Range(25f, 75f))
        // 25 % and 75 % of 8000 ms are 2000 and 6000 ms.
        assertEquals(LongRange(2_000L, 6_000L), vm.getTrimRange().value)
        val params = vm.getEffectParams().value!!
        assertEquals(4_000L, params.playbackDuration)
        // The fade-in reaches the 2000 ms cap, half of the 4000 ms left, while the fade-out's 1000
        // ms stays under it.
        assertEquals(2_000L, params.fadeEffect.fadeInDurationMs)
        assertEquals(1_000L, params.fadeEffect.fadeOutDurationMs)
        // a trim shorter than the minimum track length is refused by the track sheet
        assertTrue(vm.isRangeAboveThreshold(Range(25f, 75f)))
        // 1 % of 8000 ms is 80 ms, below the minimum track length, while 50 % (4000 ms) is above
        // it.
        assertTrue(!vm.isRangeAboveThreshold(Range(50f, 51f)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the sheet's grey as drawn
    fun theTrackSheetsTextsReadOnItsGrey() {
        loadKoinModules(module { viewModel { musicViewModel() } })
        val fragment = openEditorWithTrack("Tone A")
        val sheet = EditMusicTrackFragment.newInstance().also { it.show(fragment.childFragmentManager, "EditTrackBottomSheet") }
        ShadowLooper.idleMainLooper()

        // the sheet's grey, drawn at its left padding; each text shown on it contrasts with it
        val panel = sheet.requireView().parent as View
        val grey = Bitmap.createBitmap(panel.width, panel.height, Bitmap.Config.ARGB_8888).also { panel.draw(Canvas(it)) }.getPixel(1, panel.height / 2)
        // Only the shown direct children of the sheet's root are checked.
        val texts = (sheet.requireView() as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }.filterIsInstance<TextView>().filter { it.isShown }
        assertTrue(texts.map { it.text.toString() }.containsAll(listOf("Tone A", "Volume", "100%")))
        // A ratio above 4.5 to 1 meets the WCAG minimum contrast for normal text.
        texts.forEach { assertTrue("${it.text} on ${Integer.toHexString(grey)}", ColorUtils.calculateContrast(it.currentTextColor, grey) > 4.5) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTrackSheetsTrimmerDrawsItsHandlesAlongTheRange() {
        loadKoinModules(module { viewModel { musicViewModel() } })
        val fragment = openEditorWithTrack("Tone A")
        val sheet = EditMusicTrackFragment.newInstance().also { it.show(fragment.childFragmentManager, "EditTrackBottomSheet") }
        ShadowLooper.idleMainLooper()

        // the handles are white lines along the top and bottom edges of the selected range
        val trimmer = sheet.requireView().findViewById<View>(ViewIds.mediaTrimmerView)
        val drawn = Bitmap.createBitmap(trimmer.width, trimmer.height, Bitmap.Config.ARGB_8888).also { trimmer.draw(Canvas(it)) }
        // The middle column's top and bottom pixels must both be opaque white.
        assertEquals(Color.WHITE, drawn.getPixel(trimmer.width / 2, 0))
        assertEquals(Color.WHITE, drawn.getPixel(trimmer.width / 2, trimmer.height - 1))
    }

    @Test
    fun eachEqualizerPresetTileShowsItsName() {
        // The presets list holds only Robot, so its tile follows the first item, at position 0.
        loadKoinModules(module { viewModel { musicViewModel(EffectItemsController(listOf(Robot), ctx, android.R.drawable.ic_delete)) } })
        val fragment = openEditorWithTrack("Voice")
        val sheet = EqualizerEffectsBottomSheet.newInstance().also { it.show(fragment.childFragmentManager, "EditEqualizerEffectsBottomSheet") }
        ShadowLooper.idleMainLooper()

        // the Robot preset's tile (its name here is android's "OK") shows its title under the preview
        val title = (sheet.requireView() as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(app.R.id.effectTitleView)
        assertEquals("OK", title.text.toString())
        // The title must be shown and laid out with some height, not merely set.
        assertTrue(title.isShown && title.height > 0)
    }

    /**
     * Uses platform resources, so the tile resolves a name, colour and icon without app resources;
     * android.R.string.ok gives its name.
     */
    private object Robot : EffectInfo2<EqualizerEffect> {
        override val clazz = RobotEqualizerEffect::class.java
        override val id = "robot"
        override val nameRes = android.R.string.ok
        override val colorRes = android.R.color.black
        override val iconRes = android.R.drawable.ic_delete
        override fun provide(): EqualizerEffect = RobotEqualizerEffect()
    }

    @Test
    fun aPresetTappedInTheEqualizerSheetRunsOnFFmpegAndTheNoneItemTakesItOff() {
        // Makes the FFmpeg executable available before the preset runs on it.
        FFmpegExecutable.link(ctx)
        lateinit var vm: MusicEditorViewModel
        loadKoinModules(module { viewModel { musicViewModel(EffectItemsController(listOf(Robot), ctx, android.R.drawable.ic_delete)).also { vm = it } } })
        val host = openEditor()
        val fragment = host.supportFragmentManager.findFragmentByTag("MusicEditorFragment") as MusicEditorFragment
        val song = wav("voice.wav")
        fragment.onTrackSelected(TrackData(UUID.randomUUID(), "Voice", song, null))
        val store = GlobalContext.get().get<EffectsStore>()
        // Reads the store's single music effect, or null while there is none.
        val stored = { store.getEffectItems().filterIsInstance<EditorMusicEffect>().singleOrNull() }
        repeat(50) { if (stored() == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }

        val sheet = EqualizerEffectsBottomSheet.newInstance()
        sheet.show(fragment.childFragmentManager, "EditEqualizerEffectsBottomSheet")
        ShadowLooper.idleMainLooper()
        val list = sheet.requireView() as RecyclerView
        // taps are spaced by the item's click throttle
        val tap = { i: Int -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); list.findViewHolderForAdapterPosition(i)!!.itemView.performClick() }
        tap(1)
        // Polls for up to 5 s, 250 tries 20 ms apart, until FFmpeg finishes and the effect gets
        // its equalizer.
        repeat(250) { if (stored()!!.equalizerEffect == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertEquals(RobotEqualizerEffect().filterGraph, stored()!!.equalizerEffect!!.filterGraph)
        // The filtered audio goes to a new, non-empty file named transformed_ followed by the
        // source's name.
        assertEquals("transformed_voice.wav", File(stored()!!.playUri.path!!).name)
        assertTrue(File(stored()!!.playUri.path!!).length() > 0)
        // Done keeps it: the session names the filtered file
        val filtered = stored()!!.playUri
        // saveChanges writes the session directly, without going through the Done button.
        vm.saveChanges()
        assertEquals(filtered, SessionJsonSerializer.getMusicEffects(GlobalContext.get().get<EditorApi>().file).single().playUri)

        // the list shows the preset checked once its diff is done (a checked preset ignores taps); "none" takes it off
        val robotChecked = { (list.findViewHolderForAdapterPosition(1)!!.itemView.tag as EqualizerItem).effectData.checked }
        // Idles only 20 ms at a time while waiting for the list's diff to mark the preset checked.
        repeat(50) { if (!robotChecked()) { Thread.sleep(20); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) } }
        assertTrue(robotChecked())
        tap(0)
        repeat(250) { if (stored()!!.equalizerEffect != null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        // Position 0 is the none item, and taking the preset off returns the track to its original
        // file.
        assertEquals(song, stored()!!.playUri)
    }

    @Test
    fun takesGoOnFreeLanesKeepTheirWaveformAndACancelledOneLeavesTheSession() {
        // Granted up front so onRecordClick records instead of asking for the permission.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        lateinit var vm: MusicEditorViewModel
        loadKoinModules(module { viewModel { musicViewModel().also { vm = it } } })
        val host = openEditor()
        val recorder = GlobalContext.get().get<MediaTrack>()
        // Each tap first advances the looper by 1 s, past the button's click throttle.
        val tap = { id: Int -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); host.findViewById<View>(id).performClick() }
        // Polls up to 100 times, 20 ms apart, idling the looper each time.
        val await = { done: () -> Boolean -> repeat(100) { if (!done()) { Thread.sleep(20); ShadowLooper.idleMainLooper() } } }
        // Idles first so the positions are read from a finished layout.
        val lefts = { ids: List<Int> -> ShadowLooper.idleMainLooper(); ids.map { host.findViewById<View>(it).left } }
        // Records a take from fromMs to toMs: the playhead is set before recording starts and
        // again before it stops, and the take counts as done once the effect list has grown.
        val take = { fromMs: Int, toMs: Int ->
            vm.beginVoiceRecording(); vm.positionLive.value = fromMs; vm.onRecordClick()
            await { recorder.isLoaded }
            vm.positionLive.value = toMs; val count = vm.effects.size; vm.stopRecording()
            // the stop reads the position on a background thread once the recorder stops; the looper,
            // which applies the end snap that each set position posts here, waits for that read
            while (recorder.isLoaded) Thread.sleep(1)
            Thread.sleep(100)
            await { vm.effects.size > count }
        }
        // the controllers' buttons sit side by side, left to right
        val playback = lefts(listOf(EditorIds.playbackControllerCancelButton, EditorIds.playbackControllerPlayButton, EditorIds.playbackControllerDoneButton))
        // The sorted list without duplicates equals the list only when each left edge is strictly
        // greater than the one before.
        assertEquals(playback.sorted().distinct(), playback)

        // A 1513 ms take from the start.
        take(0, 1513)
        val voice = lefts(listOf(ViewIds.voiceRecordingControllerCloseButton, ViewIds.voiceRecordingControllerResetButton, ViewIds.voiceRecordingControllerDoneButton))
        assertEquals(voice.sorted().distinct(), voice)
        // a touch on the stopped take's play button reaches play, not Reset (which would drop the take)
        val play = host.findViewById<View>(EditorIds.playbackControllerPlayButton)
        val at = IntArray(2).also { play.getLocationInWindow(it) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the play button's centre go through the window's touch dispatch, so
            // whichever view wins the hit test handles them.
            host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + play.width / 2f, at[1] + play.height / 2f, 0))
        }
        ShadowLooper.idleMainLooper()
        assertEquals(MusicEditorViewModel.ViewState.STOP_VOICE_RECORDING, vm.getViewState().value)
        assertEquals("the take plays", true, vm.playingLive.value)
        // Done keeps the take, after which its waveform loads.
        tap(ViewIds.voiceRecordingControllerDoneButton)
        await { vm.effects.single().waveData != null }
        // The take from 500 to 1504 ms overlaps the first one at 0 to 1513 ms, so it goes on the
        // next lane, index 1.
        take(500, 1504)
        assertEquals(listOf(0, 1), vm.effects.map { it.timelineIndex })
        // The second take's recorded file, which must be gone once the take is cancelled.
        val cancelled = File(vm.effects[1].sourceUri.path!!)
        // Close cancels the second take, then Done saves the session.
        tap(ViewIds.voiceRecordingControllerCloseButton)
        tap(EditorIds.playbackControllerDoneButton)

        val saved = SessionJsonSerializer.getMusicEffects(GlobalContext.get().get<EditorApi>().file).single()
        // Only the first take is saved, spanning 0 to 1513 ms.
        assertEquals(LongRange(0, 1513), saved.startOnTimelineMs..saved.startOnTimelineMs + saved.effectDurationMs)
        // Its waveform still has the 600 samples from the metadata source.
        assertEquals(600, (GlobalContext.get().get<EffectsStore>().getEffectItems().single() as EditorMusicEffect).waveData!!.samples.size)
        assertTrue(!cancelled.exists())
    }
}
