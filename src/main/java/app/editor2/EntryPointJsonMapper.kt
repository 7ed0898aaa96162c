/*
 * Wraps an entry-point string in a JSONObject under "name" and reads it back, returning null when
 * the key is absent.
 */
package app.editor2

import org.json.JSONObject

object EntryPointJsonMapper {

    fun toJson(entryPoint: String) = JSONObject(
        mapOf(
            "name" to entryPoint
        )
    )

    fun fromJson(jsonObject: JSONObject): String? {
        return kotlin.runCatching {
            jsonObject.getString("name")
        }.getOrNull()
    }

}
