/*
 * Checks that a music preview trimmed to part of a track reports its first playback position at
 * the start of that part. A silent WAV is written to app storage and wrapped in an editor music
 * effect. The effect is loaded into EditMusicExoPlayer and trimmed, and position ticks are then
 * gathered while the main looper is drained.
 */
package app.music.editor2

import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import android.util.Range
import app.media.MediaDurationReader
import app.music.editor.MusicPlayer
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditMusicExoPlayerTest {

    private val context = RuntimeEnvironment.getApplication()

    /** An 8 s silent WAV, 8 kHz mono 16-bit. */
    private fun writeWav(): File {
        // 8000 samples per second for 8 s gives 64000 samples, which is 128000 data bytes at two
        // bytes per sample.
        val samples = 8000 * 8
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Standard RIFF/WAVE header: the RIFF size is the file length minus 8 (36 + 128000),
        // followed by PCM format 1, one channel, 8000 Hz, 16000 bytes per second, block align 2
        // and 16 bits; the zero-filled sample area is silence.
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        return File(context.filesDir, "track.wav").apply { writeBytes(buffer.array()) }
    }

    @Test
    fun aTrimmedTrackPlaysFromTheStartOfItsRange() {
        val uri = Uri.fromFile(writeWav())
        val effect = EditorMusicEffect(
            ParcelUuid(UUID.randomUUID()), uri, 8000L, 0L, 0L, 1f, 0, uri, 8000L, null,
            FadeEffect(1000L, 1000L), "track", 8000L, null, MusicEffectType.TRACK
        )
        val player: MusicPlayer = EditMusicExoPlayer(context, MediaDurationReader(false))
        player.load(context, effect)
        // 25..75 % of 8 s: the preview keeps to 2000..6000 ms.
        player.setTrimRange(Range(25f, 75f))
        val ticks = mutableListOf<Long>()
        // The callback appends under the same lock the test reads with, so ticks that arrive from
        // another thread stay consistent with what the test sees.
        player.startPositionUpdates(10L) { synchronized(ticks) { ticks += it } }
        // Up to 100 passes of draining the main looper; once a tick is present, the 20 ms sleep is
        // skipped.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(ticks) { ticks.isNotEmpty() }) return@repeat
            Thread.sleep(20)
        }
        // Updates are stopped and the player released before the assertion, so a failing check
        // leaves nothing running.
        player.cancelPositionUpdates()
        player.release()
        // 25 % of 8000 ms is 2000 ms, so the first tick must equal the trim start.
        assertEquals(2000L, synchronized(ticks) { ticks.first() })
    }
}
