/*
 * Serializes EditorParams as a JSONObject whose "sources" array holds one object per source, and
 * parses that shape back. toJson builds each entry through sourceToMap, and fromJson reads the
 * same keys by hand, so the two must change together when a key is added or renamed. A missing
 * required key or an unknown enum name in any single source makes fromJson return null for the
 * whole object; no source is skipped on its own.
 */
package app.editor2

import androidx.core.net.toUri
import app.editor.EditorParams
import app.editor.EditorParams.SourceParams
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation
import org.json.JSONObject

object EditorParamsJsonMapper {

    fun toJson(params: EditorParams): JSONObject {
        return JSONObject(
            mapOf(
                "sources" to params.sources.map { source ->
                    sourceToMap(source)
                }.toTypedArray()
            )
        )
    }

    fun fromJson(editorJsonObject: JSONObject): EditorParams? {
        return kotlin.runCatching {
            val jsonArray = editorJsonObject.getJSONArray("sources")
            val sources = mutableListOf<SourceParams>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Every backslash is stripped from the uri before it is parsed. pipApplied is the
                // only optional key and defaults to false when absent.
                sources.add(
                    SourceParams(
                        uri = jsonObject.getString("uri").replace("\\", "").toUri(),
                        from = jsonObject.getLong("from"),
                        to = jsonObject.getLong("to"),
                        duration = jsonObject.getLong("duration"),
                        rotation = Rotation.valueOf(jsonObject.getString("rotation")),
                        type = ViewMode.valueOf(jsonObject.getString("type")),
                        pipApplied = jsonObject.optBoolean("pipApplied", false)
                    )
                )
            }
            // Only the sources are read back; the second EditorParams argument is always rebuilt
            // as an empty list.
            EditorParams(sources, emptyList())
        }.getOrNull()
    }

    /**
     * Enums are stored by name so that fromJson can restore them with valueOf, and the Uri is
     * stored in its string form.
     */
    private fun sourceToMap(source: SourceParams) =
        mapOf(
            "uri" to source.uri.toString(),
            "from" to source.from,
            "to" to source.to,
            "duration" to source.duration,
            "rotation" to source.rotation.name,
            "type" to source.type.name,
            "pipApplied" to source.pipApplied
        )
}
