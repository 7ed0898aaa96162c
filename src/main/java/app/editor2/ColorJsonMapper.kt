/*
 * Converts ColorParams to and from a JSONObject that holds only the name, under the "title" key.
 * fromJson returns null when that key is missing.
 */
package app.editor2

import app.editor.ColorParams
import org.json.JSONObject

object ColorJsonMapper {

    fun toJson(color: ColorParams): JSONObject {
        return JSONObject(
            mapOf(
                "title" to color.name
            )
        )
    }

    fun fromJson(jsonObject: JSONObject): ColorParams? {
        return kotlin.runCatching {
            ColorParams(
                name = jsonObject.getString("title")
            )
        }.getOrNull()
    }

}
