/*
 * Exercises the preview player stack as the Koin graph builds it: the player pool's licence
 * refusal, one player per screen, and an ExoPlayerWrapper's playback, seeking, volume and speed.
 * playerCore asks Koin for a PlayerWrapperFactory and gives the wrapper a frame source that drops
 * frames and a listener that records error states. It then loads a generated 2 s clip. The tests
 * inspect the wrapped ExoPlayer through reflection, and Koin is stopped after each test.
 */
package app.player

import testclips.makeTestClip
import android.net.Uri
import android.util.Size
import app.media2.ViewMode
import app.music.player.ExoPlayerWrapper
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.google.android.exoplayer2.ExoPlayer
import effect.timed.SpeedTimedEffect
import effects.util.DurationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video.effect.speed.RapidSpeedEffect
import video2.PlaybackState
import video2.PlayerEvent
import video2.PlayerPool
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewPlayerTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopKoin()

    /** A 2 s clip, 64x112 at 10 fps. */
    private fun clip(): Uri {
        val clip = makeTestClip(ctx, File(ctx.cacheDir, "preview.mp4"), seconds = 2, size = "64x112")
        return Uri.fromFile(clip)
    }

    private fun range(uri: Uri) = VideoRecordRange(
        durationMs = 2000, speed = 1f, sourceUri = uri, drawParams = VideoDrawParams(VideoScaleType.CenterCrop),
        type = ViewMode.GALLERY, pipApplied = false
    )

    /**
     * Reads the wrapper's private player field, so renaming that field breaks these tests at run
     * time.
     */
    private fun ExoPlayerWrapper.exo(): ExoPlayer =
        ExoPlayerWrapper::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer

    /** The wrapper the Koin-started app builds for the preview, holding the test's clip. */
    private fun playerCore(states: MutableList<PlaybackState>): Pair<ExoPlayerWrapper, List<LongRange>> {
        // Koin must already be running here; tearDown stops it after each test.
        val core = GlobalContext.get().get<PlayerWrapperFactory>().create() as ExoPlayerWrapper
        core.initialize(object : FrameSource {
            override fun queue(frame: FrameSource.Frame?) = Unit
            override fun release() = Unit
        })
        core.setListener(object : PlayerCore.PlayerListener {
            override fun onEvent(event: PlayerEvent) = Unit
            override fun onError(state: PlaybackState) { states += state }
        })
        // One range in, one frame range out: a 2000 ms clip at speed 1 maps to 0..2000.
        return core to core.getFramesForRanges(listOf(range(clip())), null)
    }

    @Test
    fun editorPlayerIsNotHandedOutWithoutLicence() {
        val pool = GlobalContext.get().get<PlayerPool>()
        // The refusal may be wrapped, so the check walks the whole cause chain for the licence
        // message.
        val refused = runCatching { pool.acquire(Size(64, 112)) }.exceptionOrNull()
        // the stand-in licence library refuses every token, so the licence info the player reads stays unknown
        assertTrue(generateSequence(refused) { it.cause }.any { "License is unknown" in it.message.orEmpty() })
    }

    @Test
    fun twoScreensHoldingPlayersAtOnceGetTwoPlayers() {
        // Proxy VideoPlayer: every method returning a primitive boolean answers false and all
        // others answer null, so the pool is tested without a real player.
        val pool = PlayerPool(VideoPlayerFactory {
            java.lang.reflect.Proxy.newProxyInstance(VideoPlayer::class.java.classLoader, arrayOf(VideoPlayer::class.java)) { _, m, _ ->
                if (m.returnType == java.lang.Boolean.TYPE) false else null
            } as VideoPlayer
        })
        // the editor keeps its player while the object editor takes one
        val editors = pool.acquire(Size(64, 112))
        // Both acquisitions are held at once, so the pool must hand out a second instance.
        assertNotSame(editors, pool.acquire(Size(64, 112)))
    }

    @Test
    fun clipPlaysSeeksPausesAndTakesVolume() {
        val states = mutableListOf<PlaybackState>()
        val (core, durations) = playerCore(states)
        assertEquals(listOf(0L..2000L), durations)

        core.setMuted(true) // starts playback, looping
        // seek stores the time bundle that is read back below as timeBundle.
        core.seek(TimeBundle(0, 1500))
        core.setVolume(0.4f)
        val exo = core.exo()
        assertTrue(exo.playWhenReady)
        assertEquals(TimeBundle(0, 1500), core.timeBundle)
        assertEquals(0.4f, exo.volume)
        // Volume above 1 is clamped to 1 on the ExoPlayer.
        core.setVolume(1.5f)
        assertEquals(1f, exo.volume)

        core.pause()
        assertFalse(exo.playWhenReady)
        // pause reports IDLE through the listener's onError, the only callback here that records
        // states.
        assertEquals(PlaybackState.IDLE, states.last())
        core.runWhenLicensed { }
    }

    @Test
    fun speedEffectSetsThePlaybackSpeedWhileAutoSpeedIsOn() {
        val (core, _) = playerCore(mutableListOf())
        core.seek(TimeBundle(0, 500))
        // After seeking to 500 ms, the rapid speed effect sets the ExoPlayer's speed to 2.
        core.setTimedEffects(listOf(SpeedTimedEffect(RapidSpeedEffect())))
        assertEquals(2f, core.exo().playbackParameters.speed)
        // with auto speed off the clip plays at normal speed again
        core.setLooping(false)
        assertEquals(1f, core.exo().playbackParameters.speed)
        core.runWhenLicensed { }
    }
}
