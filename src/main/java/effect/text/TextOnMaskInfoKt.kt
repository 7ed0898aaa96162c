/*
 * Serializes a TextOnMaskInfo to a JSON string. The packed color is split into red, green and blue
 * fractions from 0 to 1, and alpha is always written as 1.0.
 */
package effect.text

import android.graphics.Color

import org.json.JSONObject

fun TextOnMaskInfo.toJson(): String {
    val rgb = toRgbArray()
    return JSONObject().apply {
        put("area", area)
        put("text", text)
        put("R", rgb[0])
        put("G", rgb[1])
        put("B", rgb[2])
        put("A", 1.0)
    }.toString()
}

fun TextOnMaskInfo.toRgbArray(): FloatArray = floatArrayOf(
    Color.red(color) / 255f,
    Color.green(color) / 255f,
    Color.blue(color) / 255f
)
