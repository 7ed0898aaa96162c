/*
 * Supplies a list of InteractionOnVideoAppearanceParams to callers that need it.
 */
package app.effects

import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

interface InteractionsProvider {
    fun getInteractions(): List<InteractionOnVideoAppearanceParams>
}
