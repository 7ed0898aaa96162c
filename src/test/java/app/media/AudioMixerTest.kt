/*
 * Feeds little-endian stereo 16-bit PCM from one or two AudioMixer sources and checks what the
 * mixer hands to onNewData, which each test collects into out. The tests expect the mixer to wait
 * until every source has data for a span, to sum the sources scaled by their volumes and clip the
 * sum to the 16-bit range, and to cover the time before a later source starts with zeroed silence
 * chunks, each stamped at its own start.
 */
package app.media

import android.os.ParcelUuid
import app.media2.Rational
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AudioMixerTest {

    /**
     * Every chunk the mixer hands to onNewData, in order; JUnit makes a new instance for each
     * test, so the list starts empty every time.
     */
    private val out = mutableListOf<AudioSample>()

    /** [frames] stereo 16-bit frames whose samples are all [value]. */
    private fun pcm(frames: Int, value: Int, at: Rational = Rational()): AudioSample {
        // Four bytes a frame, two channels of two bytes each, so 100 frames take 400 bytes and
        // hold 200 shorts.
        val buffer = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames * 2) { buffer.putShort(value.toShort()) }
        // flip sets the limit to the written end and the position back to 0, so the mixer reads
        // every sample from the start.
        buffer.flip()
        return SimpleAudioSamplesHolder(at, buffer)
    }

    private fun AudioSample.shorts(): List<Int> {
        // duplicate leaves the sample's own position untouched, and the byte order must be set
        // again because a duplicated ByteBuffer is big-endian.
        val data = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        return List(data.remaining() / 2) { data.short.toInt() }
    }

    @Test
    fun sourcesAreMixedAtTheirVolumesAndClipped() {
        val music = AudioMixer.Source(ParcelUuid(UUID.randomUUID()), 1f)
        val voice = AudioMixer.Source(ParcelUuid(UUID.randomUUID()), 0.5f)
        val mixer = AudioMixer(listOf(music, voice), onNewData = { out += it })

        mixer.addData(music.uuid, pcm(100, 1000))
        assertEquals(0, out.size) // waits for the voice to have data
        // 1000 at volume 1 plus 400 at volume 0.5 gives 1200 in each of the 200 shorts, and the
        // single chunk is stamped at zero.
        mixer.addData(voice.uuid, pcm(100, 400))

        assertEquals(Rational(), out.single().timestamp)
        assertEquals(List(200) { 1200 }, out.single().shorts())

        // Stamped at 100/48000 s, straight after the first 100 frames at 48 kHz; 30000 + 10000 ×
        // 0.5 = 35000 is above 32767, so every short is clipped to Short.MAX_VALUE.
        mixer.addData(music.uuid, pcm(10, 30000, Rational(100, 48000)))
        mixer.addData(voice.uuid, pcm(10, 10000, Rational(100, 48000)))
        assertEquals(List(20) { Short.MAX_VALUE.toInt() }, out.last().shorts())
    }

    @Test
    fun silenceFillsTheTimeBeforeALaterSource() {
        val clip = AudioMixer.Source(ParcelUuid(UUID.randomUUID()), Rational(1, 2), Rational(1), 1f)
        val mixer = AudioMixer(listOf(clip), onNewData = { out += it })

        // Nothing else is mixed in, so the last chunk out is the clip itself, stamped at its
        // start, and every chunk before it is silence.
        mixer.addData(clip.uuid, pcm(480, 700))

        val silence = out.dropLast(1)
        // half a second of 48 kHz stereo 16-bit PCM
        assertEquals(96_000, silence.sumOf { it.buffer.remaining() })
        assertEquals(setOf(0), silence.flatMap { it.shorts() }.toSet())
        assertEquals(Rational(1, 2), out.last().timestamp)
        assertEquals(700, out.last().shorts().first())
    }

    @Test
    fun silenceChunksAreStampedAtTheirStartAndReachASourceThatStartsMidFrame() {
        // 1/3 s and half a frame: 64002 bytes of silence, in chunks of at most 32000 bytes
        val clip = AudioMixer.Source(ParcelUuid(UUID.randomUUID()), Rational(1, 3) + Rational(1, 96_000), Rational(1), 1f)
        val mixer = AudioMixer(listOf(clip), onNewData = { out += it })

        mixer.addData(clip.uuid, pcm(480, 700))

        // 32000 bytes are 8000 four-byte frames, 1/6 s at 48 kHz, which is why the second silence
        // chunk is stamped at 1/6.
        assertEquals(listOf(Rational() to 32_000, Rational(1, 6) to 32_000), out.dropLast(1).map { it.timestamp to it.buffer.remaining() })
        assertEquals(700, out.last().shorts().first())
    }
}
