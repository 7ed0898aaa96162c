/*
 * Wraps JSONObject getters; optFloat still throws on a missing key, while the OrNull variants log
 * a warning and return null instead.
 */
package app.extensions

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.optFloat(key: String): Float = getDouble(key).toFloat()

fun JSONObject.getLongOrNull(key: String): Long? = try {
    getLong(key)
} catch (e: JSONException) {
    Log.w("JsonEx", "Key: $key not exist")
    null
}

fun JSONObject.getStringOrNull(key: String): String? = try {
    // A JSON null read as text comes back as "null", which also maps to null.
    getString(key).takeIf { it != "null" }
} catch (e: JSONException) {
    Log.w("JsonEx", "Key: $key not exist")
    null
}
