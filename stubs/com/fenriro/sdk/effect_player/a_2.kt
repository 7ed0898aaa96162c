// Stand-in for the effect-info lookup of the native face-AR SDK (a_2.a(path)): reads the effect
// folder's config.json; an effect that asks for background separation or touches says so there.
package com.fenriro.sdk.effect_player

import org.json.JSONObject
import java.io.File

object a_2 {
    @JvmStatic
    fun a(path: String): EffectInfo {
        val config = File(path, "config.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        return EffectInfo(
            usesBgSeparation = config?.optBoolean("bgSeparation") ?: false,
            usesTouches = config?.optBoolean("touches") ?: false
        )
    }
}
