/*
 * Scan effect activation that returns the same one-entry list, runScan(), on create, activate and
 * deactivate; the list is built lazily without synchronization.
 */
package app.media2

import com.fenriro.sdk.core.effects.ArEffectInfo

class ScanEffectProvider(
        override val effectInfo: ArEffectInfo
) : EffectActivation() {

    private val effects: List<String> by lazy(LazyThreadSafetyMode.NONE) {
        listOf("runScan()")
    }

    override fun doOnCreate(params: MediaParams): List<String> = effects
    override fun doOnActivate(params: MediaParams): List<String> = effects
    override fun doOnDeactivate(params: MediaParams): List<String> = effects
}
