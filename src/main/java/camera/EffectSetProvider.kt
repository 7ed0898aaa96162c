/*
 * Exposes the set of ZoomMode values a provider offers as effects.
 */
package camera

import camera.viewmodel.ZoomMode

interface EffectSetProvider {
    val effects: Set<ZoomMode>
}
