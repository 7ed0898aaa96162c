/*
 * Keeps a JSONArray of camera recordings with one object each, holding uri, effects and
 * pipApplied, and edits it in place. toJsonArray starts a one-element array, append adds to the
 * end, removeByUri drops the first match, and collectEffects flattens every recording's effects
 * into one list.
 */
package app.editor2

import app.media2.SerializableCameraRecording
import org.json.JSONArray
import org.json.JSONObject

object RecordingJsonMapper {

    fun toJsonArray(params: SerializableCameraRecording) =
        JSONArray(listOf(toJsonObject(params)))

    /**
     * put changes and returns the same array, so the caller's array is modified as well.
     */
    fun append(recordings: JSONArray, params: SerializableCameraRecording): JSONArray {
        return recordings.put(toJsonObject(params))
    }

    fun removeByUri(recordings: JSONArray, uri: String): JSONArray {
        for (i in 0 until recordings.length()) {
            val jsonObject = recordings.getJSONObject(i)
            if (jsonObject.optString("uri") == uri) {
                // Only the first matching entry is removed. The break also stops the loop before
                // it indexes past the end of the now shorter array.
                recordings.remove(i)
                break
            }
        }
        return recordings
    }

    fun collectEffects(recordings: JSONArray): List<String> {
        val result = mutableListOf<String>()
        for (i in 0 until recordings.length()) {
            val jsonObject = recordings.getJSONObject(i)
            // Recordings without an effects array are skipped. Effects from all recordings are
            // concatenated in array order, and duplicates are kept.
            val effects = jsonObject.optJSONArray("effects") ?: continue
            for (effectIdx in 0 until effects.length()) {
                result.add(effects.getString(effectIdx))
            }
        }
        return result
    }

    private fun toJsonObject(params: SerializableCameraRecording) =
        JSONObject(
            mapOf(
                "uri" to params.uri,
                "effects" to params.effects,
                "pipApplied" to params.pipApplied
            )
        )
}
