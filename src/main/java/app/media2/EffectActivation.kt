/*
 * Subclasses pair an ArEffectInfo with lists of JavaScript calls for the create, activate,
 * deactivate and destroy steps. Only activation has a non-empty default, and each hook returns its
 * script list to the caller rather than running it.
 */
package app.media2

import com.fenriro.sdk.core.effects.ArEffectInfo

abstract class EffectActivation {
    abstract val effectInfo: ArEffectInfo
    open fun doOnCreate(params: MediaParams): List<String> = emptyList()

    /**
     * List of JS-script to execute on effect activation.
     * 1. stopMusic()
     * 1. hideInteractive()
     */
    open fun doOnActivate(params: MediaParams = MediaParams.NoMedia): List<String> = listOf("stopMusic()", "hideInteractive()")
    open fun doOnDeactivate(params: MediaParams): List<String> = emptyList()
    open fun doOnDestroy(params: MediaParams): List<String> = emptyList()
}
