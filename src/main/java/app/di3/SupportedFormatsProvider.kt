/*
 * Reports a fixed effect set, ZoomMode.Front and ZoomMode.Back, through effects.
 */
package app.di3

import camera.EffectSetProvider
import camera.viewmodel.ZoomMode

class SupportedFormatsProvider : EffectSetProvider {

    private var formats = setOf(ZoomMode.Front, ZoomMode.Back)

    override val effects get() = formats

}
