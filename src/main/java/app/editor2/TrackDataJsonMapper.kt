/*
 * Round-trips CameraTrackParams through a JSONObject of strings. The UUID and local Uri are
 * written with toString and rebuilt with UUID.fromString and Uri.parse.
 */
package app.editor2

import android.net.Uri
import app.media2.CameraTrackParams
import app.extensions.getStringOrNull
import org.json.JSONObject
import java.util.UUID

object TrackDataJsonMapper {

    fun toJson(trackData: CameraTrackParams): JSONObject {
        return JSONObject(
            mapOf(
                "id" to trackData.id.toString(),
                "title" to trackData.title,
                "artist" to trackData.artist,
                "localUri" to trackData.localUri.toString()
            )
        )
    }

    fun fromJson(jsonObject: JSONObject): CameraTrackParams? {
        return kotlin.runCatching {
            // id, title and localUri are required, and a malformed id makes UUID.fromString throw;
            // either case yields null. artist alone is read through getStringOrNull.
            CameraTrackParams(
                id = UUID.fromString(jsonObject.getString("id")),
                title = jsonObject.getString("title"),
                artist = jsonObject.getStringOrNull("artist"),
                localUri = Uri.parse(jsonObject.getString("localUri"))
            )
        }.getOrNull()
    }
}
