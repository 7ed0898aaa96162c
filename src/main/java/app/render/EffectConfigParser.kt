/*
 * Reads an effect's config.json from the directory that the effect Uri names and pulls two values
 * from it: the recording duration, converted from seconds to milliseconds, and the first user text
 * area string. Both public methods build the file path, read the whole file as UTF-8 and then
 * parse it. A read or JSON failure is logged and becomes a fallback of 0 or null.
 */
package app.render

import android.net.Uri
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Reads values from the config.json file of an effect.
 */
class EffectConfigParser {

    /**
     * Falls back to 0 both when the file can't be read and when the duration key is missing or
     * isn't a number.
     */
    fun getRecordDuration(effectUri: Uri): Long =
        buildConfigUri(effectUri)
            .let(::readConfigFile)
            ?.let(::parseRecordDuration)
            ?: 0L

    fun getTextArea(effectUri: Uri): String? =
        buildConfigUri(effectUri)
            .let(::readConfigFile)
            ?.let(::parseTextArea)

    /**
     * Appends config.json as the last path segment; the result goes straight to File, so the Uri's
     * string form must be a plain filesystem path.
     */
    private fun buildConfigUri(effectUri: Uri): String =
        effectUri.buildUpon().appendPath(EFFECT_CONFIG_JSON_PATH).build().toString()


    private fun readConfigFile(configJsonPath: String): String? = try {
        val inputStream = FileInputStream(File(configJsonPath))
        val byteArray = ByteArray(inputStream.available())
        inputStream.read(byteArray)
        inputStream.close()

        String(byteArray, Charset.forName("UTF-8"))
    } catch (e: IOException) {
        Log.w(TAG, e)
        null
    }

    private fun parseRecordDuration(json: String): Long =
        try {
            // A recordDuration of 15 seconds becomes 15,000 ms; a missing key throws JSONException
            // and gives 0.
            JSONObject(json).getLong(RECORDING_DURATION_JSON_KEY)
                .let(TimeUnit.SECONDS::toMillis)
        } catch (e: JSONException) {
            Log.w(TAG_HELPER, e)
            0L
        }

    private fun parseTextArea(json: String): String? =
        try {
            JSONObject(json).getJSONArray(TEXT_AREA_JSON_KEY)
                .let {
                    // Only the first entry's area string is used. An empty array yields null, and
                    // a missing key or a non-object entry throws, which also yields null.
                    if (it.length() > 0) {
                        it.getJSONObject(0).getString(TEXT_AREA_AREA_JSON_KEY)
                    } else null
                }
        } catch (e: JSONException) {
            Log.w(TAG, e)
            null
        }

    companion object {
        private const val TAG = "EffectConfigParser"
        private const val TAG_HELPER = "EffectPlayerHelper"
        private const val EFFECT_CONFIG_JSON_PATH = "config.json"
        private const val RECORDING_DURATION_JSON_KEY = "recordDuration"
        private const val TEXT_AREA_JSON_KEY = "userTextAreas"
        private const val TEXT_AREA_AREA_JSON_KEY = "area"
    }
}
