/*
 * Decodes a generated one-second tone with AudioExtractor, then checks the output format, the
 * sample count and that both channels carry the same loud signal. A file overwritten with plain
 * text must give null instead of throwing.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testclips.makeTestTone
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AudioChainTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun extractDecodesAClipsAudioIntoTheAppFormat() {
        val tone = Uri.fromFile(makeTestTone(context, File(context.cacheDir, "tone.m4a"), 1.0))

        val data = AudioExtractor.extract(context, tone)!!
        assertEquals(2, data.channels)
        assertEquals(48000, data.sampleRate)
        val shorts = data.toShortArray()
        // 1.0 s × 48000 Hz × 2 channels = 96000 interleaved shorts.
        assertEquals(96000, shorts.size)
        // the sine is loud in the middle of the clip, on both channels alike
        val middle = shorts.copyOfRange(48000, 49000)
        assertTrue(middle.maxOf { abs(it.toInt()) } > 2000)
        // Even indices are one channel and odd indices the other, so identical lists mean the two
        // channels match.
        assertEquals(middle.filterIndexed { i, _ -> i % 2 == 0 }, middle.filterIndexed { i, _ -> i % 2 == 1 })
    }

    @Test
    fun extractGivesNullWhenNothingDecodes() {
        // The file keeps its .m4a name, but its content is replaced with text that cannot be
        // decoded.
        val notAudio = makeTestTone(context, File(context.cacheDir, "broken.m4a"), 1.0)
        notAudio.writeText("not audio")
        assertNull(AudioExtractor.extract(context, Uri.fromFile(notAudio)))
    }
}
