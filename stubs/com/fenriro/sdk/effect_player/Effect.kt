// Stand-in for the current effect of the native face-AR SDK's EffectManager: takes the script
// commands the app sends to an effect and keeps them in order.
package com.fenriro.sdk.effect_player

class Effect(val path: String) {
    val commands = mutableListOf<String>()

    fun evalJs(code: String, callback: Any?) {
        commands += code
    }

    fun callJsMethod(method: String, params: String) {
        commands += "$method($params)"
    }
}
