/*
 * Checks how the encoder from ThreadEncoderFactory mixes a mic source with one other source. PCM
 * for both sources is written before start(). The sink unpacks each frame into 16-bit samples and
 * records the end signal. The completion callback releases a latch, so the test only asserts once
 * encoding has finished.
 */
package app.audio.encode

import android.os.ParcelUuid
import app.media.SimpleAudioSamplesHolder
import app.media2.Rational
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioEncodeTest {

    /**
     * Builds stereo 16-bit little-endian PCM: 4 bytes and two samples per frame, every sample set
     * to value. For example, 480 frames give 1920 bytes. rewind() returns the position to 0 so the
     * encoder reads from the start.
     */
    private fun pcm(value: Short, frames: Int): ByteBuffer =
        ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.LITTLE_ENDIAN).apply {
            repeat(frames * 2) { putShort(value) }
            rewind()
        }

    @Test(timeout = 20_000)
    fun micMixPutsOtherSourcesAtOneEighthThenEnds() {
        val mic = AudioSource.Mic(false)
        val music = object : AudioSource {
            private val id = ParcelUuid(UUID.randomUUID())
            override fun isMic() = false
            override fun getUuid() = id
        }
        val mixed = mutableListOf<Short>()
        var ended = false
        val complete = CountDownLatch(1)
        val sink = object : AudioEncoder.Sink {
            override fun writeFrame(frame: ByteBuffer, presentationTimeUs: Long) {
                val shorts = frame.order(ByteOrder.LITTLE_ENDIAN)
                // Reads samples only while a whole 2-byte short remains, so a trailing odd byte is
                // never read.
                while (shorts.remaining() >= 2) mixed.add(shorts.short)
            }

            override fun signalEnd() {
                ended = true
            }
        }
        // The latch counts down in the completion callback, which is what lets await() below
        // return.
        val encoder = ThreadEncoderFactory(listOf(mic, music)).createEncoder(sink) { complete.countDown() }

        encoder.source.write(mic.uuid, SimpleAudioSamplesHolder(Rational(0L, 1L), pcm(1000, 480)))
        encoder.source.write(music.uuid, SimpleAudioSamplesHolder(Rational(0L, 1L), pcm(800, 480)))
        encoder.start()

        // Waits at most 10 s, inside the test's 20 s timeout.
        assertTrue(complete.await(10, TimeUnit.SECONDS))
        assertTrue(ended)
        assertTrue(mixed.isNotEmpty())
        // The mic sample plus an eighth of the other source: 1000 + 800 / 8 = 1100.
        assertEquals(1100.toShort(), mixed.first())
    }
}
