package app.json

import org.json.JSONObject

object JsonUtil {
    /**
     * The object under [key], or null when the key is missing or holds no object (e.g. "*").
     */
    fun optJsonObject(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)
}
