/*
 * Builds one on-video interaction appearance for each ThemeColor constant, in declaration order,
 * and returns a new list on each call. The list is pre-sized to the constant count because exactly
 * one entry is added per constant.
 */
package app.editor

import app.effects.InteractionsProvider
import app.resources.ColorResIds
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

class InteractionAppearanceProvider : InteractionsProvider {

    override fun getInteractions(): List<InteractionOnVideoAppearanceParams> =
        with(ThemeColor.values()) {
            val result = ArrayList<InteractionOnVideoAppearanceParams>(size)

            for (entry in this) {
                // WHITE alone gets a solid white background with its own three colours. Every
                // other constant gets a gradient from its own start and end colours, with white as
                // the second colour.
                val params = when (entry) {
                    ThemeColor.WHITE -> InteractionOnVideoAppearanceParams(
                        Background.Solid(ColorResIds.white),
                        ColorResIds.interaction_white_primary,
                        ColorResIds.interaction_white_secondary,
                        ColorResIds.interaction_white_tertiary
                    )

                    else -> InteractionOnVideoAppearanceParams(
                        Background.Gradient(entry.startColorRes, entry.endColorRes),
                        ColorResIds.interaction_gradient_primary,
                        ColorResIds.white,
                        ColorResIds.interaction_gradient_tertiary
                    )
                }

                result.add(params)
            }

            result
        }
}
