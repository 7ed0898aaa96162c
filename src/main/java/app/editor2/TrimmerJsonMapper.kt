/*
 * Converts editor parameters to and from a JSON object that holds a sources array and a
 * transitions array of strings. Each source becomes a flat map, with rotation and type stored as
 * enum names and restored with valueOf. Reading wraps all parsing in runCatching, so a missing
 * key, a wrong type or an unknown enum name returns null instead of a partial result.
 */
package app.editor2

import androidx.core.net.toUri
import app.editor.EditorParams
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation
import org.json.JSONObject

object TrimmerJsonMapper {

    private fun sourceToMap(
        source: EditorParams.SourceParams
    ): Map<String, Any> {
        return mapOf(
            "uri" to source.uri.toString(),
            "from" to source.from,
            "to" to source.to,
            "duration" to source.duration,
            "rotation" to source.rotation.name,
            "type" to source.type.name,
            "pipApplied" to source.pipApplied
        )
    }

    fun toJson(
        params: EditorParams,
    ): JSONObject {
        // These arrays are wrapped as JSON arrays by JSONObject when the map is converted.
        val sources = params.sources.map { sourceToMap(it) }.toTypedArray()
        val transitions = params.transitions.toTypedArray()

        val map = mapOf(
            "sources" to sources,
            "transitions" to transitions
        )

        return JSONObject(map)
    }

    fun fromJson(
        trimmerJsonObject: JSONObject
    ): EditorParams? {
        return runCatching {
            val jsonArray = trimmerJsonObject.getJSONArray("sources")
            val list = mutableListOf<EditorParams.SourceParams>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)

                // Stored uris may contain JSON escape backslashes
                val uri = jsonObject.getString("uri").replace("\\", "").toUri()
                val from = jsonObject.getLong("from")
                val to = jsonObject.getLong("to")
                val duration = jsonObject.getLong("duration")
                // valueOf throws on a name that is not in the enum, which makes the whole result
                // null.
                val rotation = Rotation.valueOf(jsonObject.getString("rotation"))
                val type = ViewMode.valueOf(jsonObject.getString("type"))
                // pipApplied is optional and defaults to false, while the absence of any other
                // field throws.
                val pipApplied = jsonObject.optBoolean("pipApplied", false)

                list += EditorParams.SourceParams(
                    uri,
                    from,
                    to,
                    duration,
                    rotation,
                    type,
                    pipApplied
                )
            }

            // A missing transitions key also fails the whole parse, even when every source was
            // read.
            val jsonArray1 = trimmerJsonObject.getJSONArray("transitions")
            val list1 = mutableListOf<String>()
            for (i in 0 until jsonArray1.length()) {
                list1 += jsonArray1.getString(i)
            }

            EditorParams(list, list1)
        }.getOrNull()
    }
}
