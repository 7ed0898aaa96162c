/*
 * Provides the test bindings and wait helpers that the editor tests share, and drives the editor
 * view model that Koin builds from those bindings. editorTestModule binds the editor's
 * dependencies. Bindings the tests must never touch become proxies that fail on any call.
 * unreadyPlayerModule adds a player pool whose players never get ready. awaitMain and await idle
 * the main looper until work that leaves for IO threads comes back. The tests write saved
 * sessions, LUT files and thumbnail frames, then call view model operations. They check the
 * session, the LiveData and the config that export leaves in ConfigHolder.
 */
package editor

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import app.alert.AlertShower
import app.alert.EditorAlertShower
import app.di2.DefaultSessionDefinition
import app.di2.DefaultTrackerDefinition
import app.di2.EditorViewModelDefinition
import app.editor.EditorEffects
import app.editor.ThumbCollectorRegistry
import app.editor2.ConfigHolder
import app.editor2.EditorArEffectHandler
import app.editor2.EffectEditorLauncher
import app.effects3.MelleVioRepositoryProvider
import app.galdenor.session.MusicEffectsViewModel
import app.media.gallery.EffectOrderProvider
import app.ui.PopupFactory
import org.koin.core.qualifier.named
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer
import video2.VideoPlayerFactory
import app.editor.AudioLoopWriter
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.media2.MediaMetadataSource
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import app.alvevo.dao.EffectsLocalDataSource
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.fenriro.sdk.effects.ve.visual.flash.FlashDrawable
import com.fenriro.sdk.ve.domain.VideoRangeList
import media.MediaException
import video.effect.speed.RapidSpeedEffect
import video.effect.speed.SlowMotionSpeedEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.veui.ui.widget.ThumbnailsView
import app.media2.ViewMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * Every call on the proxy throws and names the method. This includes toString, equals and
 * hashCode, because a proxy sends those to its handler too.
 */
private inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("${m.name} not expected") } as T

/**
 * An order provider that gives an empty list. The effect handler uses it for both of its order
 * arguments.
 */
private val noOrder = object : EffectOrderProvider {
    override fun provide() = emptyList<String>()
}

/** Runs the main looper until [done] holds (work that hops to the IO threads and back), for at most 10 s. */
internal fun awaitMain(done: () -> Boolean) {
    // Polls every 20 ms and idles the main looper between checks. After 10 s it gives up, and the
    // final assertion fails the test.
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    assertTrue(done())
}

/** The editor's preview player is licensed: a hosted editor screen gets one that never gets ready. */
internal fun unreadyPlayerModule() = module {
    // isReady and isSizeSupported always answer false. Every other call returns null.
    val notReady = Proxy.newProxyInstance(VideoPlayer::class.java.classLoader, arrayOf(VideoPlayer::class.java)) { _, m, _ ->
        if (m.name == "isReady" || m.name == "isSizeSupported") false else null
    } as VideoPlayer
    // Each player the pool's factory makes is this same unready proxy.
    single { PlayerPool(VideoPlayerFactory { notReady }) }
}

/** The editor's bindings whose Koin module (app/di3) is not in yet, from the project's classes. */
internal fun editorTestModule() = module {
    // These are bound as failing proxies, so any use of them during a test fails that test.
    factory { unused<MediaMetadataSource>() }
    factory { unused<AudioLoopWriter>() }
    // Built anew on each lookup, with the repository from the bound provider and the empty order
    // providers. The Koin parameters are passed to the tracker.
    factory {
        EditorArEffectHandler(get(), 1000, null, get<MelleVioRepositoryProvider>().provide(),
            noOrder, noOrder, DefaultTrackerDefinition(this, it))
    }
    // Default effects with empty lists, unless a test loads its own binding.
    single { EditorEffects() }
    single { DefaultSessionDefinition(this, it) }
    single { unused<EffectEditorLauncher>() }
    single { ConfigHolder() }
    single<AlertShower> { EditorAlertShower() }
    single { DefaultTrackerDefinition(this, it) }
    // Qualified by name, so the editor's scale-type lookup by that name resolves to CENTER_INSIDE.
    single(named("editorVideoScaleType")) { ScaleMode.CENTER_INSIDE }
    single { MusicEffectsViewModel(get<EditorApi>()) }
    // Single, so a test can get the same registry the view model uses and release its collectors.
    single { ThumbCollectorRegistry(get()) }
    single<app.editor.AspectRatioProvider> { app.editor.DefaultAspectRatioProvider() }
    // The editor looks up its back dialog factory by this name.
    single<PopupFactory>(named("editorBackDialog")) { DraftPopupFactory() }
    // A factory definition, so each lookup builds the view model's definition again with its own
    // parameters.
    factory { EditorViewModelDefinition(this, it) }
}

/** The editor's view model, built by its Koin recipe: session restore, colour filter, timed effects, thumbnails and undo. */
@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {

    private lateinit var vm: EditorViewModel
    private lateinit var api: EditorApi

    @Before
    fun setUp() {
        loadKoinModules(editorTestModule())
        // The same EditorApi the view model sees. Its file and cacheDirectory are where the tests
        // put saved sessions and images.
        api = GlobalContext.get().get()
        vm = GlobalContext.get().get()
    }

    @After
    fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the job (which hops to the IO threads and back) ends. */
    private fun await(job: Job) {
        // Polls every 5 ms with a 10 s limit. One more idle after the job ends runs whatever the
        // job posted back to the main thread.
        val end = System.currentTimeMillis() + 10_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        assertTrue(job.isCompleted)
        idle()
    }

    @Test
    fun savedSessionIsRestored() {
        // A sticker starting at 1000 ms and lasting 2000 ms, with a GIF URI and the title "cat".
        val sticker = SerializableFenneNorParams.Sticker(
            ParcelUuid(UUID.randomUUID()), FenneNorCoordinatesParams(10f, 20f, 30f, 40f, 1f, 0f),
            1_000, 2_000, 0, 5, Uri.parse("file:///s.gif"), "cat", false, ""
        )
        val music = SerializableMusicEffectParams(
            ParcelUuid(UUID.randomUUID()), Uri.parse("file:///m.wav"), Uri.parse("file:///m.wav"), null,
            4_000, 0, 0, 0.8f, 0, "tune", 9_000, MusicEffectType.TRACK, 4_000, Uri.parse("file:///m.wav"),
            fadeEffect = FadeEffect.EMPTY
        )
        // A mask layer of type 4 and an entry whose drawable name matches no drawable. Only one
        // type-4 layer may come back from the two.
        val mask = SerializableTimedEffectParams("UriEffect", 500, 1_500, 4, "file:///mask.zip")
        val unknown = SerializableTimedEffectParams("NoSuchDrawable", 0, 100, 1, "")
        SessionJsonSerializer.setData(api.file) {
            // Fields in order: no colour filter, video volume 0.5, the music, the sticker, and the
            // two timed entries.
            SessionJsonSerializer.SerializedEditorEffects(null, 0.5f, listOf(music), listOf(sticker), listOf(mask, unknown))
        }

        // The session is restored with no clips passed in.
        await(vm.restoreSession(emptyList()))

        val session = vm.editorSession()
        assertEquals(0.5f, session.videoVolume())
        assertTrue(session.hasMaskEffects())
        assertEquals(1, session.timedEffects().visualStack.count { it.drawable.type == 4 })
        assertEquals(listOf(music.uuid), session.musicEffects().map { it.uuid })
        // Restored objects appear as editable effects with the same uuid and title as the saved
        // ones.
        val restored = vm.objectEffects.value!!.single() as FenneNor.StickerEffect
        assertEquals(sticker.uuid, restored.uuid)
        assertEquals("cat", restored.title)
        // the sticker is drawn on the video over its time range
        assertTrue(session.timedEffects().visualStack.any { it.drawableUuid == sticker.uuid.uuid && it.startTotal == 1_000 && it.endTotal == 3_000 })
        assertEquals(
            EditorViewModel.ControlsState(true, true, false, false, false, false, false, false, true),
            vm._applySpecialTransition.value
        )
        // With the player this binding set gives, the editor state ends up as ErrorState after the
        // restore.
        assertEquals(EditorViewModel.EditorState.ErrorState, vm.editorState.value)
    }

    @Test
    fun restoredObjectsLieOnTheirClipsAndTheirMovesAndRemovalsReachTheExport() {
        fun sticker(startMs: Long, durationMs: Long) = SerializableFenneNorParams.Sticker(
            ParcelUuid(UUID.randomUUID()), FenneNorCoordinatesParams(10f, 20f, 30f, 40f, 1f, 0f),
            startMs, durationMs, 0, 5, Uri.parse("file:///s.gif"), "cat", false, ""
        )
        val title = sticker(0, 1_000)
        // 3500 ms on the whole video is 500 ms into the second clip, after the first clip's 3000
        // ms. With 1500 ms of length it ends 2000 ms into that clip.
        val credits = sticker(3_500, 1_500) // on the second clip
        SessionJsonSerializer.setData(api.file) {
            SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), listOf(title, credits), emptyList())
        }
        val clips = listOf(3_000L, 2_000L).map { VideoRecordRange(durationMs = it, speed = 1f, sourceUri = Uri.parse("file:///c.mp4"), type = ViewMode.GALLERY, pipApplied = false) }
        // The clips are passed this time, so restored times are placed on them.
        await(vm.restoreSession(clips))
        val layers = vm.editorSession().timedEffects().visualStack
        // 700 ms on clip 1 falls within 500 to 2000 ms, so the credits layer is active there.
        assertTrue(layers.single { it.drawableUuid == credits.uuid.uuid }.isActiveAt(TimeBundle(1, 700)))

        // moved and removed on the main editor's board
        val objects = vm.objectEffects.value!!
        // The title is moved to x 100, y 50 and keeps its 30 by 40 size.
        vm.updateEffectParams(objects.single { it.uuid == title.uuid }, FenneNorCoordinatesParams(100f, 50f, 30f, 40f, 1f, 0f), true)
        vm.removeEffect(objects.single { it.uuid == credits.uuid }, true)
        // After export, the config that export leaves in ConfigHolder shows whether the move and
        // the removal took effect.
        vm.exportVideo(VideoRangeList(clips), false) { _, _ -> }
        val exported = GlobalContext.get().get<ConfigHolder>().config!!.effects.visualStack
        // Only the title's layer remains, since the credits were removed.
        assertEquals(listOf(title.uuid.uuid), exported.map { it.drawableUuid })
        // duplicate() gives a view of the buffer with its own position, so reading eight floats
        // does not move the position the renderer reads from.
        val quad = FloatArray(8).also { (exported.single().drawable as RenderableEffect).renderParamsProvider.buffer.duplicate().get(it) }
        // The four corners are (100, 50), (130, 50), (100, 90) and (130, 90): the moved origin
        // plus the width of 30 and the height of 40.
        assertArrayEquals(floatArrayOf(100f, 50f, 130f, 50f, 100f, 90f, 130f, 90f), quad, 0.01f)
    }

    @Test
    fun colourFilterIsAppliedAndTakenOff() {
        // A blank 64x64 PNG in the cache serves as the LUT.
        val lut = File(api.cacheDirectory, "warm.png")
        lut.parentFile!!.mkdirs()
        lut.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Using the handler's own LUT type id makes the handler treat the file as a colour filter.
        vm.setEffectIndex(ArEffect(name = "Warm", uri = lut.path, typeId = vm.arEffectHandler.lutEffectTypeId))
        await(vm.lastEffectJob!!)
        assertTrue(vm.editorSession().isColorAdjustApplied())
        assertEquals("Warm", vm.arEffectHandler.currentEffect.name)
        assertTrue(vm.appliedEffectsLiveData.value!!.isColorEffectsApplied)

        // a picture that holds no LUT is refused: reported, and the filter on before stays current
        val photo = File(api.cacheDirectory, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.setEffectIndex(ArEffect(name = "Photo", uri = photo.path, typeId = vm.arEffectHandler.lutEffectTypeId))
        await(vm.lastEffectJob!!)
        // The error is a MediaException.Failed, delivered as a one-time event.
        assertTrue(vm.effectError.value!!.peekContent() is MediaException.Failed)
        assertEquals("Warm", vm.arEffectHandler.currentEffect.name)

        // reset removes the filter and puts the handler back on its default effect.
        vm.reset()
        assertFalse(vm.editorSession().isColorAdjustApplied())
        assertFalse(vm.appliedEffectsLiveData.value!!.isColorEffectsApplied)
        assertEquals(vm.arEffectHandler.defaultEffect, vm.arEffectHandler.currentEffect)
    }

    @Test
    fun aRestoredColourFilterIsAppliedOnceTheFiltersAreListed() {
        SessionJsonSerializer.setData(api.file) {
            // The saved session names the filter "Cool", and the local store holds it as "cool".
            SessionJsonSerializer.SerializedEditorEffects(app.editor.ColorParams("Cool"), 1f, emptyList(), emptyList(), emptyList())
        }
        val lut = File(api.cacheDirectory, "cool.png").apply { parentFile!!.mkdirs() }
        lut.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        runBlocking { GlobalContext.get().get<EffectsLocalDataSource>().saveEffects(listOf(ArEffect(1, "cool", lut.path, eTag = "1", typeId = 1000))) }
        await(vm.restoreSession(emptyList()))

        // the filters are listed once playback starts
        await(vm.startPlayback())
        // The effect job may not exist yet, so the test first waits for it to appear and then
        // waits for it to finish.
        awaitMain { vm.lastEffectJob != null }
        await(vm.lastEffectJob!!)
        assertEquals("Cool", vm.arEffectHandler.currentEffect.name)
        assertTrue(vm.editorSession().isColorAdjustApplied())
    }

    @Test
    fun pickedVisualEffectLiesOnTheTimelineFromPlayToRelease() {
        // The effect starts at 1000 ms, and its end stays open until it is released.
        vm.startPosition.value = 1_000
        val flash = FlashDrawable()
        vm.selectEffect(flash)
        val laid = vm.editorSession().timedEffects().visualStack.single { it.drawable === flash }
        assertTrue(laid.hasUnboundedEnd())

        vm.position.value = 2_500
        // Releasing at 2500 ms sets the end at the current position.
        vm.finishEffectApplying()
        // The laid layer now runs from 1000 ms to 2500 ms.
        assertEquals(listOf(1_000, 2_500), listOf(laid.startTotal, laid.endTotal))
        assertTrue(vm.appliedEffectsLiveData.value!!.isVisualEffectsApplied)
    }

    @Test
    fun thumbnailsOfTheClipsReachTheTimeline() {
        // 16 placeholder bytes are written so the clip file exists on disk. Its frames come from
        // the metadata retriever's shadow.
        val clip = File(api.cacheDirectory, "clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        // Frames at 0, 0.5, 1 and 1.5 s, which makes four across the 2 s clip.
        for (timeUs in 0L until 2_000_000L step 500_000L) {
            ShadowMediaMetadataRetriever.addFrame(clip.path, timeUs, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888))
        }
        val range = VideoRecordRange(durationMs = 2_000, speed = 1f, sourceUri = Uri.fromFile(clip), type = ViewMode.GALLERY, pipApplied = false)

        // Thumbnails are asked for at 40 by 30 pixels.
        vm.invalidateTimeline(ThumbnailsView.ThumbParams(40, 30, 4.0), listOf(range))
        val end = System.currentTimeMillis() + 5_000
        // Thumbnails arrive from background work, so the test polls for up to 5 s until four have
        // come in.
        while (vm.timeline.value.size < 4 && System.currentTimeMillis() < end) { Thread.sleep(10); idle() }
        // The collectors are released through the shared registry before the checks.
        GlobalContext.get().get<ThumbCollectorRegistry>().releaseAll()

        assertEquals(4, vm.timelineMeta.value!!.totalThumbsCount)
        // Each of the four thumbnails is 30 pixels high.
        assertEquals(listOf(30, 30, 30, 30), vm.timeline.value.map { it.height })
    }

    @Test
    fun aNewTextFromTheTextScreenIsPlacedOnTheVideo() {
        vm.updateTextOnVideoStickerOverlay(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("hi", 0, 0, 0, 0, false, "sans"), 1f)
        // The new text object is published through the main looper, so the looper is idled before
        // reading it.
        idle()
        assertEquals(listOf("hi"), vm.objectEffects.value!!.filterIsInstance<FenneNor.TextEffect>().map { it.appearanceParams.text })
    }

    @Test
    fun undoTakesOffTheEffectLaidLast() {
        // With nothing laid yet, undo reports that it did nothing.
        assertFalse(vm.undo())
        // Three effects, each lasting 1000 ms: slow motion from 0 ms, rapid from 1000 ms and the
        // Flash from 2000 ms.
        for ((effect, from) in listOf(SlowMotionSpeedEffect() to 0, RapidSpeedEffect() to 1_000, FlashDrawable() to 2_000)) {
            vm.startPosition.value = from
            vm.selectEffect(effect)
            vm.position.value = from + 1_000
            vm.finishEffectApplying()
        }

        // The first undo removes the Flash, the last one laid, so no visual effect remains.
        assertTrue(vm.undo())
        assertFalse(vm.appliedEffectsLiveData.value!!.isVisualEffectsApplied)
        assertTrue(vm.undo())
        // The second undo removes the rapid speed effect and leaves only the slow motion, at speed
        // 0.5.
        assertEquals(listOf(0.5f), vm.editorSession().timedEffects().speedStack.map { it.speed })
    }

    @Test
    fun exportGetsTheEditedVideo() {
        // The start position is left at its default and the effect is released at 1000 ms.
        vm.selectEffect(FlashDrawable())
        vm.position.value = 1_000
        vm.finishEffectApplying()
        val clip = VideoRecordRange(durationMs = 2_000, speed = 1f, sourceUri = Uri.parse("file:///c.mp4"), type = ViewMode.GALLERY, pipApplied = false)

        // Export writes the config that the cover screen and the export read into ConfigHolder.
        vm.exportVideo(VideoRangeList(listOf(clip)), false) { _, _ -> }

        // what the cover screen and the export read
        val params = GlobalContext.get().get<ConfigHolder>().config!!
        assertEquals(listOf(clip), params.videoRanges.data)
        assertEquals(1, params.effects.visualStack.size)
        // No volume was changed, so the video volume stays at 1.
        assertEquals(1f, params.videoVolume)
    }

    @Test
    fun aFilterMissingFromTheCloudListIsReportedEachTimeItIsAsked() {
        val errors = mutableListOf<Exception>()
        // getContentIfNotHandled gives each event to this observer only once, so errors grows by
        // one for each report.
        vm.arEffectHandler.errors.observeForever { it.getContentIfNotHandled()?.let(errors::add) }
        // A scope with its own Job that the downloads run in.
        val scope = CoroutineScope(Job())

        // once reported, the name is no longer downloading, so asking again reports again
        repeat(2) { asked ->
            runBlocking { vm.arEffectHandler.downloadEffect("Missing", scope) }
            // After the first report the test waits for a second error, not the same one counted
            // twice.
            awaitMain { errors.size == asked + 1 }
        }
    }
}
