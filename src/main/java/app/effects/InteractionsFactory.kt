/*
 * Creates an InteractionsProvider, returning a new InteractionAppearanceProvider on each call.
 */
package app.effects

import app.editor.InteractionAppearanceProvider

object InteractionsFactory {

    fun create(): InteractionsProvider {
        return InteractionAppearanceProvider()
    }
}
