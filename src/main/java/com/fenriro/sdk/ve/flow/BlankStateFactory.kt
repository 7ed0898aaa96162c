/*
 * Supplies a new DebouncedClick on each call; BLANK_STATE_FACTORY is one shared factory instance.
 */
package com.fenriro.sdk.ve.flow

import app.media2.DebouncedClick

internal class BlankStateFactory : () -> DebouncedClick {

    override fun invoke(): DebouncedClick {
        return DebouncedClick()
    }
}

@JvmSynthetic
internal val BLANK_STATE_FACTORY = BlankStateFactory()
