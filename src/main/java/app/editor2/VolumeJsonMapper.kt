/*
 * Stores a volume under the single "volume" key of a JSON object and reads it back, returning null
 * if reading throws.
 */
package app.editor2

import app.extensions.optFloat as getFloat
import org.json.JSONObject

object VolumeJsonMapper {

    fun toJson(
        volume: Float
    ): JSONObject {
        val map = mapOf("volume" to volume)

        return JSONObject(map)
    }

    fun fromJson(
        jsonObject: JSONObject
    ): Float? {
        return runCatching { jsonObject.getFloat("volume") }.getOrNull()
    }
}
