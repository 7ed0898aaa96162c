/*
 * Stores a camera video duration limit under "maxCameraVideoDuration" and reads it back, returning
 * null if the key is missing or cannot be read as a long.
 */
package app.editor2

import org.json.JSONObject

object MaxVideoDurationJsonMapper {

    fun toJson(maxCameraVideoDuration: Long): JSONObject {
        return JSONObject(
            mapOf(
                "maxCameraVideoDuration" to maxCameraVideoDuration
            )
        )
    }

    fun fromJson(jsonObject: JSONObject): Long? {
        return kotlin.runCatching {
            jsonObject.getLong("maxCameraVideoDuration")
        }.getOrNull()
    }
}
