/*
 * Shows music timeline items as sound-wave views. createItemView builds a themed view and fills it
 * with the title, block duration and wave data. bindItem redraws the waves only when the wave data
 * or effect duration differ from the previous item. blendAlpha returns a random colour that keeps
 * the given alpha.
 */
package app.music.editor2

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import app.editor.TimelineItemRenderer
import app.extensions.getResourceIdFromAttr
import com.fenriro.android.sdk.ve.timeline.music.widget.SoundWaveView
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import effects.music.MusicTimelineItem
import timeline.IconRes
import timeline.ItemRes
import kotlin.random.Random

class MusicEffectRenderer : TimelineItemRenderer {

    /**
     * Ignores the view, so every call gives a new colour. For example, with red 200 the blue part
     * is drawn from 0 to 149 only.
     */
    override fun blendAlpha(view: View, alpha: Int): Int {
        val red = Random.nextInt(256)
        val green = Random.nextInt(256)
        // Blue is capped below 150 unless both red and green are already low
        val blue = if (red <= 150 && green <= 150) Random.nextInt(256) else Random.nextInt(150)
        return Color.argb(alpha, red, green, blue)
    }

    override fun bindItem(
        view: View,
        newEffect: MusicTimelineItem,
        previousEffect: MusicTimelineItem?,
        timeMsPerPixel: Double,
    ) {
        // require throws IllegalArgumentException when the renderer is handed any other view or
        // effect type.
        require(view is SoundWaveView)
        require(newEffect is EditorMusicEffect && previousEffect is EditorMusicEffect?)

        // With no previous item both safe calls give null, so the non-null effect duration always
        // differs and the first bind always sets the waves.
        if (newEffect.waveData != previousEffect?.waveData || newEffect.effectDurationMs != previousEffect?.effectDurationMs) {
            view.setBlockDurationMs(view.blockWidth / timeMsPerPixel.toFloat())
            // The elvis return leaves the method when the wave data is null. The block duration
            // above is already updated, but the old waves stay.
            view.setWaveData(
                newEffect.waveData ?: return,
                newEffect.sourceDurationMs,
                newEffect.effectDurationMs,
                newEffect.startOnSourceMs,
            )
        }
    }

    override fun getItemWidth(view: View) = ItemRes.c

    override fun createItemView(
        context: Context,
        info: MusicTimelineItem,
        timeMsPerPixel: Double
    ): View {
        require(info is EditorMusicEffect)

        // The view is built on a context themed by the resource that the attribute resolves to, so
        // its styling follows that theme.
        return SoundWaveView(
            ContextThemeWrapper(
                context,
                context.getResourceIdFromAttr(IconRes.d),
            )
        ).apply {
            setDescriptionText(info.sourceTitle)
            setBlockDurationMs(blockWidth / timeMsPerPixel.toFloat())
            // Without wave data the view starts empty. A later bindItem fills it once the data
            // differs.
            info.waveData?.let { setWaveData(it, info.sourceDurationMs, info.effectDurationMs, info.startOnSourceMs) }
        }
    }
}
