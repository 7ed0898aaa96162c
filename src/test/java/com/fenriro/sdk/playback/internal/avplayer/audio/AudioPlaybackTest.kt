/*
 * Plays one source through AudioPlaybackManager into an in-memory output. The output stores every
 * written byte and counts released, the sync object never blocks, and the test waits until 1.5 s
 * of PCM has arrived before stopping. It then checks the amount written, the silent lead-in and
 * the level of the music.
 */
package com.fenriro.sdk.playback.internal.avplayer.audio

import android.net.Uri
import android.os.ParcelUuid
import app.media2.Rational
import com.fenriro.sdk.core.effects.FadeEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playback.sync.AudioSync
import testclips.makeTestTone
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/** The AV player's audio side: timeline music decoded, mixed and written to the device output. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {

    private val context = RuntimeEnvironment.getApplication()

    private val played = ByteArrayOutputStream()
    private val released = CountDownLatch(1)

    private val output = object : AudioOutput {
        // Position is counted in frames: 4 bytes per stereo 16-bit frame.
        override val position: Long get() = synchronized(played) { played.size() / 4L }
        override fun setPlaying(playing: Boolean) = Unit
        override fun hasSpace() = true
        override fun flush() = Unit
        override fun release() = released.countDown()
        override fun write(data: ByteBuffer) {
            // Copies the buffer's remaining bytes, which also advances its position to the end.
            val bytes = ByteArray(data.remaining()).also { data.get(it) }
            synchronized(played) { played.write(bytes) }
        }
    }

    /** Video is always where audio is. */
    private val sync = object : AudioSync {
        override fun interrupt() = Unit
        override fun waitForAudio(timestampSec: Rational, playbackController: (Boolean) -> Unit) = Unit
        override fun signalAudioReady() = Unit
        override fun awaitTimestamp(): Rational = Rational()
        override fun resetAudioPosition() = Unit
    }

    @Test
    fun musicPlaysAtItsPlaceOnTheTimelineAndTheStopReleasesTheOutput() {
        val tone = Uri.fromFile(makeTestTone(context, File(context.cacheDir, "tone.m4a"), 1.0))
        // The output factory always returns this one output, so release() on it is what the latch
        // waits for.
        val manager = AudioPlaybackManager(context, null, sync) { output }

        manager.setEffects(emptyList())
        manager.setSources(
            listOf(AudioPlaybackManager.AudioSource(ParcelUuid(UUID.randomUUID()), tone, 0, 1000, 500, 1f, FadeEffect.EMPTY, false))
        )
        val deadline = System.currentTimeMillis() + 20_000
        // 288000 bytes = 1.5 s x 48000 Hz x 2 channels x 2 bytes. The loop gives up after 20 s.
        while (synchronized(played) { played.size() } < 288000 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        manager.stop()
        // The stop ends the playback thread too, which then releases the output.
        assertTrue(released.await(10, TimeUnit.SECONDS))

        // half a second of silence, then the second of music: 1.5 s of 48000 Hz stereo 16-bit
        val pcm = ByteBuffer.wrap(synchronized(played) { played.toByteArray() }).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // 72000 frames is exactly 1.5 s, so nothing was written past the wait point.
        assertEquals(72000, pcm.remaining() / 2)
        val shorts = ShortArray(pcm.remaining()).also { pcm.get(it) }
        // The first 48000 shorts are 24000 frames, i.e. 0.5 s, and all of them must be zero.
        assertEquals(0, shorts.sliceArray(0 until 48000).maxOf { abs(it.toInt()) })
        // Shorts 50000..144000 cover frames 25000..72000, from just after the lead-in to the end,
        // and must peak above 2000.
        assertTrue(shorts.sliceArray(50000 until 144000).maxOf { abs(it.toInt()) } > 2000)
    }
}
