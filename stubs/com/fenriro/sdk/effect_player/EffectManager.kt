// Stand-in for com.fenriro.sdk.effect_player.EffectManager of the native face-AR SDK: loads
// effect folders (an empty path unloads) and tells listeners which one became active.
package com.fenriro.sdk.effect_player

class EffectManager {
    private val listeners = mutableListOf<EffectActivatedListener>()
    private var current: Effect? = null
    var volume = 1f
        private set
    var width = 0
        private set
    var height = 0
        private set

    fun setEffectVolume(volume: Float) {
        this.volume = volume
    }

    fun setEffectSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun current(): Effect? = current

    fun load(path: String) {
        current = path.takeIf { it.isNotEmpty() }?.let(::Effect)
    }

    fun loadAsync(path: String) {
        load(path)
        if (path.isNotEmpty()) listeners.toList().forEach { it.onEffectActivated(path) }
    }

    fun addEffectActivatedListener(listener: EffectActivatedListener) {
        listeners += listener
    }

    fun removeEffectActivatedListener(listener: EffectActivatedListener) {
        listeners -= listener
    }
}
