/*
 * Turns FenneNor effects into timeline item views. createItemView picks a view class by effect
 * subtype and sets its width from the effect duration. bindItem refreshes the label when a text
 * effect's text or duration changes. getItemWidth reports a fixed resource value rather than any
 * measured view width.
 */
package objecteditor

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.editor.TimelineItemRenderer
import app.extensions.getResourceIdFromAttr
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effects.music.MusicTimelineItem
import timeline.IconRes
import timeline.ItemRes
import kotlin.math.roundToInt
import kotlin.random.Random

internal class TimelineObjectViewFactory : TimelineItemRenderer {
    // Random color with the given alpha
    override fun blendAlpha(view: View, alpha: Int): Int {
        return Color.argb(alpha, Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
    }

    /**
     * Returns the same width for every view and ignores the view argument.
     */
    override fun getItemWidth(view: View): Int {
        return ItemRes.itemWidth
    }

    override fun createItemView(context: Context, info: MusicTimelineItem, timeMsPerPixel: Double): View {
        // Throws IllegalArgumentException for items that are not FenneNor.
        require(info is FenneNor)

        // Text and blur effects become themed TextViews, and stickers become an ImageView loaded
        // from the effect URI. Any other FenneNor subtype becomes a blank View.
        val obj = when (info) {
            is FenneNor.TextEffect -> {
                // The wrapper applies the style resolved from the timelineTextStyle theme
                // attribute, so the label takes its look from the current theme.
                TextView(
                    ContextThemeWrapper(
                        context,
                        context.getResourceIdFromAttr(IconRes.timelineTextStyle)
                    )
                ).also {
                    it.text = info.appearanceParams.text
                }
            }

            is FenneNor.StickerEffect -> {
                ImageView(context).also {
                    it.scaleType = ImageView.ScaleType.FIT_START
                    it.contentDescription = info.title
                    it.setImageURI(info.uri)
                }
            }

            is FenneNor.BlurEffect -> {
                TextView(
                    ContextThemeWrapper(
                        context,
                        context.getResourceIdFromAttr(IconRes.timelineTextStyle)
                    )
                ).also {
                    it.text = info.title
                }
            }
            else -> {
                View(context)
            }
        }
        // Width is effectDurationMs times timeMsPerPixel, rounded; for example, 3000 ms at 0.05
        // gives 150 px. The height value -2 is WRAP_CONTENT.
        obj.layoutParams = ViewGroup.LayoutParams(
            (info.effectDurationMs * timeMsPerPixel).roundToInt(), -2
        )
        return obj
    }

    /**
     * Only text effects are rebound, and every other effect type leaves the view untouched.
     */
    override fun bindItem(view: View, newEffect: MusicTimelineItem, previousEffect: MusicTimelineItem?, timeMsPerPixel: Double) {
        if (newEffect is FenneNor.TextEffect) {
            require(view is TextView)
            // Throws IllegalArgumentException if the view is not a TextView or previousEffect is
            // null or of another type.
            require(previousEffect is FenneNor.TextEffect)
            // A change in duration alone also triggers the text reassignment.
            if (newEffect.appearanceParams.text != previousEffect.appearanceParams.text ||
                newEffect.effectDurationMs != previousEffect.effectDurationMs
            ) {
                view.text = newEffect.appearanceParams.text
            }
        }
    }
}
