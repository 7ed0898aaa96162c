/*
 * Turns a license token JSON string into an EditorLicense, or returns null when the token has
 * neither a veSdk section nor a veApi object. The client type, stats flag, platform list and
 * optional validity window are read first. Then one of three branches sets the editor capability
 * flags and the post-processing effect IDs. Required keys such as client_id and platforms are read
 * with throwing getters, so a token missing them raises a JSONException rather than returning
 * null. The object keeps no mutable state, and the default effect list is only ever copied.
 */
package app.license

import app.json.JsonUtil
import app.license.EditorLicense.ClientType
import app.license.EditorLicense.TimeBombInfo
import java.util.Date
import java.util.GregorianCalendar
import org.json.JSONObject

/**
 * Parser for license files.
 */
internal object TokenParser {

    fun parse(rawTokenJson: String): EditorLicense? {
        // Malformed JSON makes the JSONObject constructor throw, so the caller gets an exception
        // rather than null.
        val tokenJson = JSONObject(rawTokenJson)
        return parseConfig(tokenJson)
    }

    @Suppress("ComplexMethod", "LongMethod")
    private fun parseConfig(tokenJson: JSONObject): EditorLicense? {
        val clientID = tokenJson.getString("client_id")

        // "trial" wins over "enterprise" when both are true; with neither flag set the license
        // stays COMMERCIAL.
        var clientType: ClientType = ClientType.COMMERCIAL

        if (tokenJson.optBoolean("trial", false)) {
            clientType = ClientType.TRIAL

        } else if (tokenJson.optBoolean("enterprise", false)) {
            clientType = ClientType.ENTERPRISE
        }

        // Allow/deny statistic collection.
        val isStatsEnabled = tokenJson.optBoolean("stats", false)

        // Available features.
        val supportedFeatures = tokenJson.has("features")

        // Number of faces which SDK is able to detect.
        val maxFaceCount = tokenJson.opt("max_faces") as? Int ?: 1

        // AR cloud URL.
        val arEffectID = tokenJson.opt("ar_cloud_url") as? String

        // Supported platforms.
        val supportedPlatforms = tokenJson.getJSONArray("platforms")

        // isSupported is true when any platforms entry, read as a string, equals "Android"
        // ignoring case, for example ["ios", "ANDROID"].
        val isSupported = (0 until supportedPlatforms.length()).any {
            supportedPlatforms.optString(it).equals("Android", ignoreCase = true)
        }

        val timeBombObject = tokenJson.optJSONObject("time_bomb")

        val timeBombInfo = timeBombObject?.let {
            val dateLimit = GregorianCalendar.getInstance()
            // clear() zeroes every calendar field, so both dates fall at midnight of the given day
            // instead of carrying the current time of day.
            dateLimit.clear()
            // Calendar months are zero-based, hence the minus one: mon_begin 3 becomes index 2,
            // which is March.
            dateLimit.set(it.getInt("year_begin"), it.getInt("mon_begin") - 1, it.getInt("day_begin"))
            val dateStart: Date = dateLimit.time

            // The cleared calendar is reused: set overwrites year, month and day while the time
            // fields stay zero. dateStart is unaffected because getTime already returned a
            // separate Date.
            dateLimit.set(it.getInt("year_end"), it.getInt("mon_end") - 1, it.getInt("day_end"))
            val dateStop: Date = dateLimit.time

            TimeBombInfo(dateStart, dateStop)
        }

        // This is a var because the branches may replace it with a list built from a JSON array;
        // outside the "*" branch it stays empty when no array is given.
        var ppEffects = mutableListOf<Long>()

        // These flags are declared without values, so the compiler checks that each of the three
        // branches assigns every one of them exactly once.
        val supportsBgSeparation: Boolean
        val supportsVideoEditor: Boolean
        val supportsVideoPlayback: Boolean
        val supportsVideoExport: Boolean
        val collectAnalytics: Boolean
        val supportsPictureInPicture: Boolean
        val supportsFHD: Boolean
        val supportsGarneRex: Boolean

        val veSdkParams = JsonUtil.optJsonObject(tokenJson, "veSdk")
        if (veSdkParams != null) {
            collectAnalytics = veSdkParams.optBoolean("collectAnalytics", false)

            val ppEffectsArray = veSdkParams.optJSONArray("ppEffects")
            if (ppEffectsArray != null) {
                // getLong throws on an entry that is not numeric, so one bad effect ID fails the
                // whole parse.
                ppEffects = MutableList<Long>(ppEffectsArray.length()) { i -> ppEffectsArray.getLong(i) }
            }

            supportsPictureInPicture = veSdkParams.optBoolean("supportsPiP", false)
            supportsFHD = veSdkParams.optBoolean("supportsFHD", false)
            supportsBgSeparation = veSdkParams.optBoolean("supportsBgSeparation", false)
            supportsGarneRex = veSdkParams.optBoolean("supportsGarneRex", false)
            // An object-form veSdk always enables the editor, playback and export; the other
            // capabilities come from its own keys and default to false.
            supportsVideoEditor = true
            supportsVideoPlayback = true
            supportsVideoExport = true

        } else if (tokenJson.optString("veSdk") == "*") {
            // Allow everything by default.
            collectAnalytics = true
            // The shared defaults are copied into the local list, so the default list itself is
            // never changed.
            ppEffects.addAll(defaultPpEffects)
            supportsPictureInPicture = true
            supportsFHD = true
            supportsBgSeparation = true
            supportsGarneRex = true
            supportsVideoEditor = true
            supportsVideoPlayback = true
            supportsVideoExport = true

        } else {
            collectAnalytics = false
            supportsPictureInPicture = false
            supportsBgSeparation = false
            supportsGarneRex = false
            supportsVideoEditor = false

            // Without a veSdk object, a veSdk of "*" or a veApi object, the token grants nothing
            // usable and parsing yields null.
            val veApiParams = JsonUtil.optJsonObject(tokenJson, "veApi") ?: return null

            val playbackParams = JsonUtil.optJsonObject(veApiParams, "playbackApi")
            // A playbackApi object that is present must contain isEnabled, or getBoolean throws;
            // when the object is absent, playback is disabled.
            supportsVideoPlayback = playbackParams?.getBoolean("isEnabled") ?: false

            val exportParams = JsonUtil.optJsonObject(veApiParams, "exportApi")
            supportsVideoExport = exportParams?.getBoolean("isEnabled") ?: false

            supportsFHD = veApiParams.optBoolean("supportsFHD", false)

            val ppEffectsArray = veApiParams.optJSONArray("ppEffects")
            if (ppEffectsArray != null) {
                ppEffects = MutableList<Long>(ppEffectsArray.length()) { i -> ppEffectsArray.getLong(i) }
            }
        }

        // Allow to collect statistic if it's allowed in the config file
        // and the current license supports stats collection.
        val isEditorMetricsAllowed = isStatsEnabled && collectAnalytics
        // ppEffects.toSet() drops duplicate IDs, so [101, 101, 202] becomes {101, 202}; metrics
        // are allowed only when both stats and collectAnalytics are true.
        return EditorLicense(
            clientID, clientType, isEditorMetricsAllowed, timeBombInfo,
            supportedFeatures, maxFaceCount, ppEffects.toSet(), arEffectID,
            supportsPictureInPicture, isSupported, supportsFHD, supportsBgSeparation,
            supportsGarneRex, supportsVideoEditor, supportsVideoPlayback, supportsVideoExport
        )
    }

    /**
     * Predefined post-processing effects available by default.
     */
    private val defaultPpEffects = listOf<Long>(
            101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L,
            111L, 112L, 113L, 114L, 115L, 116L, 117L, 118L, 119L, 120L,
            121L, 122L, 123L, 124L, 125L, 126L, 127L,
            201L, 202L,
            301L, 302L, 303L, 304L, 305L, 306L, 307L
    )
}
