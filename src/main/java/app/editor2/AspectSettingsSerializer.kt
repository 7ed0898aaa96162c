/*
 * Converts an AspectSettings to a JSON object holding its aspect value as a double and its runtime
 * class name, and back again by reflection. fromJson loads the named class and returns its Kotlin
 * object instance if it has one. Otherwise it calls a constructor whose first parameter is an
 * AspectRatio, passing the stored aspect, and falls back to a no-argument constructor. Any
 * exception along the way makes it return null.
 */
package app.editor2

import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import org.json.JSONObject

object AspectSettingsSerializer {
    private const val PARAM_ASPECT = "aspect"
    private const val PARAM_CLASS_NAME = "class_name"

    /**
     * A null aspect gives an empty JSON object. fromJson turns that into null, because getString
     * on the missing class name throws inside runCatching.
     */
    fun toJson(aspect: AspectSettings?): JSONObject {
        val json = aspect?.run {
            mapOf(
                PARAM_ASPECT to aspectRatio.aspect.toDouble(),
                PARAM_CLASS_NAME to this::class.java.name
            )
        } ?: emptyMap<String, Any>()
        return JSONObject(json)
    }

    fun fromJson(jsonObject: JSONObject): AspectSettings? {
        return runCatching {
            Class.forName(jsonObject.getString(PARAM_CLASS_NAME)).kotlin.run {
                objectInstance
                    ?.run { this as AspectSettings }
                    ?: let {
                        constructors
                            .firstOrNull {
                                it.parameters.firstOrNull()?.type?.classifier == AspectRatio::class
                            }
                            ?.call(AspectRatio(jsonObject.getDouble(PARAM_ASPECT)))
                            ?: constructors
                                .find { it.parameters.isEmpty() }
                                ?.call()
                    } as AspectSettings
            }
        }
            .getOrNull()
    }
}
