/*
 * Covers two audio paths. AudioMixer is fed a generated tone placed twice on a timeline, and its
 * sink copies each sample as native-order shorts; the loudness of time windows is then compared.
 * AudioFormatPipeline is run with an atempo filter: PCM is pushed, an empty sample ends the
 * stream, and repeated flushes drain the output.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import android.os.ParcelUuid
import app.media.AudioSample
import app.media.SimpleAudioSamplesHolder
import app.media2.Rational
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FadeEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testclips.makeTestTone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AudioMixTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The smallest TimelineEffect the mixer needs; the defaults give no fade, a random uuid, a
     * source start of 0, 1000 ms durations and no equalizer.
     */
    private data class Music(
        override val playUri: Uri,
        override val startOnTimelineMs: Long,
        override val volume: Float,
        override val fadeEffect: FadeEffect = FadeEffect.EMPTY,
        override val uuid: ParcelUuid = ParcelUuid(UUID.randomUUID()),
        override val startOnSourceMs: Long = 0,
        override val effectDurationMs: Long = 1000,
        override val normalSpeedEffectDurationMs: Long = 1000,
        override val equalizerEffect: EqualizerEffect? = null
    ) : TimelineEffect

    /**
     * 96000 shorts per second is 48000 frames × 2 channels, so 0.6..0.9 s covers indices 57600
     * until 86400; the result is the largest absolute value in that window.
     */
    private fun ShortArray.loudness(fromSec: Double, toSec: Double) =
        sliceArray((fromSec * 96000).toInt() until (toSec * 96000).toInt()).maxOf { abs(it.toInt()) }

    @Test
    fun timelineMusicIsDecodedFadedAndMixedAtItsPlaces() {
        val tone = Uri.fromFile(makeTestTone(context, File(context.cacheDir, "tone.m4a"), 1.0))
        // The assertions below expect this clip to start near silence and to rise over its first
        // half second.
        val first = Music(tone, 0, 1f, FadeEffect(500, 0))
        // Starts 0.5 s after the first clip ends, at half volume.
        val second = Music(tone, 1500, 0.5f)
        val out = ArrayList<Short>()

        AudioMixer(context, listOf(first, second), { sample ->
            val shorts = sample.buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
            repeat(shorts.remaining()) { out.add(shorts.get()) }
            sample.release()
        }, listOf(first, second).buildFadeEffects()).finish()

        val mix = out.toShortArray()
        // 2.5 s of 48000 Hz stereo: the first second, silence, then the second at half volume
        assertEquals(240000, mix.size)
        val full = mix.loudness(0.6, 0.9)
        assertTrue(mix.loudness(0.0, 0.05) < full / 5)
        assertTrue(mix.loudness(0.2, 0.3) in full / 3..full * 2 / 3)
        // The gap between 1.0 s and 1.5 s must be exact zeros, not just quiet.
        assertEquals(0, mix.loudness(1.1, 1.4))
        // The second clip must peak within a tenth of half the first clip's peak.
        assertTrue(abs(mix.loudness(1.6, 1.9) - full / 2) < full / 10)
    }

    private fun pcm(seconds: Double, value: Short): AudioSample {
        // seconds × 48000 frames × 4 bytes per stereo frame, so 1.0 s is 192000 bytes; putShort
        // fills both channels alike, and flip makes the data readable from 0.
        val buffer = ByteBuffer.allocateDirect((seconds * 48000).toInt() * 4).order(ByteOrder.nativeOrder())
        while (buffer.hasRemaining()) buffer.putShort(value)
        buffer.flip()
        return SimpleAudioSamplesHolder(Rational(), buffer)
    }

    @Test
    fun aTempoChainShortensTheAudioAndFinishesAfterTheEndSample() {
        // The range runs from Rational() to Rational(Long.MAX_VALUE), so it covers all the pushed
        // audio, and atempo=2.0 plays it at double speed.
        val chain = AudioFormatPipeline(listOf(FormatterInfo(ParcelUuid(UUID.randomUUID()), Rational(), Rational(Long.MAX_VALUE), "atempo=2.0")))
        val out = ArrayList<AudioSample>()

        chain.push(pcm(1.0, 1000))
        out += chain.flush()
        // One data sample alone does not finish the chain; it waits for the end sample.
        assertTrue(!chain.isFinished)
        // An empty buffer stamped at 1 is the end sample; the ten flushes then drain what remains,
        // and each drained sample is released.
        chain.push(SimpleAudioSamplesHolder(Rational(1), ByteBuffer.allocate(0)))
        repeat(10) { out += chain.flush().onEach { it.release() } }

        assertTrue(chain.isFinished)
        val frames = out.sumOf { it.buffer.limit() } / 4
        // 48000 input frames at double tempo should give about 24000 frames, within ±1000.
        assertTrue("$frames", abs(frames - 24000) < 1000)
        // restamped back to back from the first sample's time
        assertEquals(Rational(out[0].buffer.limit().toLong(), 192000), out[1].timestamp)
    }

    @Test
    fun audioEndingRightOnARangeEndDoesNotEndTheChain() {
        // The range ends at 1/2 and the pushed audio is exactly 0.5 s, so the audio ends right on
        // the range end without any end sample being pushed.
        val chain = AudioFormatPipeline(listOf(FormatterInfo(ParcelUuid(UUID.randomUUID()), Rational(), Rational(1L, 2L), "atempo=2.0")))

        chain.push(pcm(0.5, 1000))
        repeat(10) { chain.flush().forEach { it.release() } }

        assertTrue(!chain.isFinished)
    }
}
