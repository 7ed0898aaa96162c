/*
 * Fills each swatch of a paged color picker from an appearance setting. The pager base class hands
 * over each swatch view with its item, and bindItem turns the setting's solid or gradient
 * background, given as color resources, into colors on the swatch.
 */
package app.interactions

import androidx.core.content.ContextCompat
import app.effects.ColorPagerAdapter
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.CheckableColorView

class AppearanceColorAdapter(
    appearanceParams: List<InteractionOnVideoAppearanceParams>,
    countOnPage: Int
) : ColorPagerAdapter<InteractionOnVideoAppearanceParams>(appearanceParams, countOnPage) {

    override fun bindItem(view: CheckableColorView, params: InteractionOnVideoAppearanceParams) {
        when (val background = params.bgType) {
            is Background.Solid -> {
                view.color = ContextCompat.getColor(view.context, background.colorResId)
            }
            is Background.Gradient -> {
                // A gradient swatch gets two resolved colors, start then end, in that order; both
                // are read through the view's own context.
                view.colors = (
                    intArrayOf(
                        ContextCompat.getColor(view.context, background.startColorResId),
                        ContextCompat.getColor(view.context, background.endColorResId)
                    )
                )
            }
        }
    }
}
