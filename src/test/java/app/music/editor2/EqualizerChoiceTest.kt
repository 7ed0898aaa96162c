/*
 * Covers the music editor's equalizer choices: the timeline action list, the effect picker's item
 * states, every voice preset run through FFmpeg, and the registry's refusal under the test setup.
 * The picker tests give EffectItemsController a two-entry list of Info adapters and read its items
 * only after the main looper is drained. The FFmpeg test first makes a one-second tone, then
 * filters it once per preset and measures each output's length from its WAV header.
 */
package app.music.editor2

import android.os.Looper
import app.audio.decode.EqualizerFilter
import app.audio.decode.FFmpegExecutable
import app.audio.decode.FFmpegRunner
import app.media.WavHeaderReader
import app.music.model.ItemState
import com.fenriro.android.sdk.ve.timeline.music.data.MusicEffectTimelineEditorAction
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.BaritoneEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EchoEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.ElfEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.GiantEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.SquirrelEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.VibratoEqualizerEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import video.effect.EffectInfo2
import video.effect.EffectRegistry
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class EqualizerChoiceTest {

    /**
     * Adapts an equalizer class to EffectInfo2, using framework resources for name, colour and
     * icon and the class's simple name as the id.
     */
    private class Info(override val clazz: Class<out EqualizerEffect>) : EffectInfo2<EqualizerEffect> {
        override val id = clazz.simpleName
        override val nameRes = android.R.string.ok
        override val colorRes = android.R.color.black
        override val iconRes = android.R.drawable.ic_delete
        /**
         * Reflective no-argument construction, so every class passed here needs an accessible
         * constructor without parameters.
         */
        override fun provide(): EqualizerEffect = clazz.getDeclaredConstructor().newInstance()
    }

    private val effects = listOf(Info(EchoEqualizerEffect::class.java), Info(RobotEqualizerEffect::class.java))

    @Test
    fun effectsActionIsOfferedOnlyWithEqualizerEffects() {
        // Maps each offered action to its class name so the order of actions can be compared as
        // strings.
        val names = { list: List<EffectInfo2<EqualizerEffect>> ->
            createMusicEditorActionProvider(list).provide().map { it::class.java.simpleName }
        }
        assertEquals(listOf("AddTrack", "AddVoiceRecording", "Effects", "Edit", "Delete"), names(effects))
        // With no equalizer effects the Effects action is left out and the other four keep their
        // order.
        assertEquals(listOf("AddTrack", "AddVoiceRecording", "Edit", "Delete"), names(emptyList()))
        assertEquals(2, MusicEffectTimelineEditorAction.Delete().category)
    }

    @Test
    fun loadingClearsTheCheckAndAnUnknownGraphFallsBackToNone() {
        val controller = EffectItemsController(effects, RuntimeEnvironment.getApplication(), android.R.drawable.ic_delete)

        controller.showLoading(RobotEqualizerEffect())
        shadowOf(Looper.getMainLooper()).idle()
        val loading = controller.getItems().value!!
        // Three items for two effects: the extra item at index 0 is the none entry, so Robot,
        // second in effects, sits at index 2.
        assertEquals(3, loading.size)
        assertEquals(listOf(ItemState.IDLE, ItemState.IDLE, ItemState.LOADING), loading.map { it.itemState })
        // While an effect is loading, no item is checked.
        assertEquals(listOf(false, false, false), loading.map { it.effectData.checked })

        // A graph that matches no known preset checks the none entry at index 0, whose title is
        // empty.
        controller.showChecked(object : EqualizerEffect { override val filterGraph = "volume=2" })
        shadowOf(Looper.getMainLooper()).idle()
        val checked = controller.getItems().value!!
        assertEquals(listOf(true, false, false), checked.map { it.effectData.checked })
        assertEquals("", checked[0].effectData.effect.title)
    }

    @Test
    fun everyVoicePresetRunsOnFFmpegAndKeepsTheLength() {
        val context = RuntimeEnvironment.getApplication()
        // The executable is linked before a runner is made from the same context.
        FFmpegExecutable.link(context)
        val runner = FFmpegRunner(context)
        val voice = File(context.cacheDir, "voice.wav")
        // The lavfi sine source makes a 1 s, 440 Hz tone at 8000 Hz; -y overwrites an earlier
        // file, and exit code 0 means the file was written.
        assertEquals(0, runner.execute("-y", "-f", "lavfi", "-i", "sine=f=440:d=1:sample_rate=8000", voice.path).waitFor())

        val presets = listOf(BaritoneEqualizerEffect(), EchoEqualizerEffect(), ElfEqualizerEffect(), GiantEqualizerEffect(),
            RobotEqualizerEffect(), SquirrelEqualizerEffect(), VibratoEqualizerEffect())
        presets.forEach { preset ->
            val out = File(context.cacheDir, "${preset::class.java.simpleName}.wav")
            assertTrue(EqualizerFilter(runner).applyFilter(voice, out, preset.filterGraph))
            val header = WavHeaderReader.readWavHeader(out.path)!!
            // Length in seconds assumes 16-bit samples: bytes divided by rate × channels × 2,
            // header included. A mono 8000 Hz output of 16044 bytes gives about 1.003 s.
            val seconds = out.length().toDouble() / (header.sampleRate * header.channelsCount * 2)
            // A preset may change the length by less than 0.2 s; the message names the preset that
            // failed.
            assertTrue("${preset::class.java.simpleName}: $seconds s", abs(seconds - 1.0) < 0.2)
        }
    }

    @Test
    fun equalizerListStopsAtTheLicenceRefusal() {
        // The registry call is expected to throw IllegalArgumentException rather than return a
        // list.
        assertThrows(IllegalArgumentException::class.java) {
            EffectRegistry.getEnabledEqualizerEffects(RuntimeEnvironment.getApplication())
        }
    }
}
