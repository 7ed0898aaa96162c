/*
 * Converts the editor's effect parameter objects for text, sticker, blur, music and timed effects
 * to and from org.json objects. Each public nested mapper pairs a toJson that builds one
 * JSONObject under fixed snake_case keys with a fromJson that reads a whole JSONArray of such
 * objects back into a list. The private CoordinatesJson and AppearanceJson helpers are shared,
 * nested under "coordinates_params" and "appearance_params". Every array-reading fromJson parses
 * elements independently and drops any element that throws, so one malformed entry never fails the
 * whole list. Reading goes by key, so each json and parse pair must use identical key strings.
 */
package app.editor2

import android.net.Uri
import android.os.ParcelUuid
import app.extensions.optFloat as getFloat
import app.extensions.getStringOrNull
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps different types of effects to/from JSONObject representations.
 */
object EffectJsonMapper {

    //region FenneNorCoordinatesParams Mapping

    private object CoordinatesJson {
        /**
         * Used by the Text, Sticker and Blur mappers, which nest the result under
         * "coordinates_params"; the six keys written here are exactly the ones fromJson reads
         * back.
         */
        fun toJson(coordinatesParams: FenneNorCoordinatesParams): JSONObject =
            coordinatesParams.json()

        /**
         * Runs inside each array parser's runCatching, so anything thrown here drops only the
         * enclosing effect, not the whole list.
         */
        fun fromJson(jsonObject: JSONObject): FenneNorCoordinatesParams =
            jsonObject.parse()

        private fun FenneNorCoordinatesParams.json() =
            JSONObject(
                mapOf(
                    "x" to x,
                    "y" to y,
                    "width" to width,
                    "height" to height,
                    "scale" to scale,
                    "rotation" to rotation,
                )
            )

        /**
         * getFloat here is app.extensions.optFloat imported under an alias, not JSONObject's own
         * getFloat, so how a missing or non-numeric coordinate is treated is decided by that
         * extension rather than by org.json.
         */
        private fun JSONObject.parse() = FenneNorCoordinatesParams(
            x = getFloat("x"),
            y = getFloat("y"),
            width = getFloat("width"),
            height = getFloat("height"),
            scale = getFloat("scale"),
            rotation = getFloat("rotation"),

            )
    }

    //endregion

    //region TextOnVideoAppearanceParams Mapping (for text effects)
    // Helper to map TextOnVideoAppearanceParams to and from JSONObject

    object TextEffectJson {

        /**
         * Handles only the nested "appearance_params" object of a text effect; uuid, timing, uri
         * and coordinates are written and read by the outer Text mapper.
         */
        private object AppearanceJson {
            fun toJson(textEffectAppearanceParams: TextOnVideoAppearanceParams) =
                textEffectAppearanceParams.json()

            fun fromJson(jsonParams: JSONObject) =
                jsonParams.parse()

            private fun TextOnVideoAppearanceParams.json(): JSONObject =
                JSONObject(
                    mapOf(
                        "text" to this.text,
                        "alignment_type" to this.alignmentType,
                        "typeface_index" to this.typefaceIndex,
                        "text_fill_background" to this.isTextFillBackground,
                        "foreground_color" to this.foregroundColorRes,
                        "background_color" to this.backgroundColorRes,
                        "text_font_name" to this.textFontName
                    )
                )

            /**
             * Arguments are positional and follow the constructor, whose order differs from the
             * key order in json. foreground_color and background_color are both Ints, so swapping
             * those two lines would still compile and silently exchange the colors. Only
             * text_font_name is read with getStringOrNull; when that yields null, orEmpty
             * substitutes an empty string, while any other missing key throws and the caller drops
             * the whole text effect.
             */
            private fun JSONObject.parse() =
                TextOnVideoAppearanceParams(
                    getString("text"),
                    getInt("alignment_type"),
                    getInt("foreground_color"),
                    getInt("background_color"),
                    getInt("typeface_index"),
                    getBoolean("text_fill_background"),
                    getStringOrNull("text_font_name").orEmpty()
                )
        }

        /**
         * Produces one object. fromJson expects these objects collected into a JSONArray.
         */
        fun toJson(textEffect: SerializableFenneNorParams.Text) = textEffect.json()

        /**
         * Reads an array of objects shaped like toJson's output; parse below decides which
         * elements survive.
         */
        fun fromJson(sourceJsonArray: JSONArray) = sourceJsonArray.parse()


        /**
         * Converts a [SerializableFenneNorParams.Text] text effect to a [JSONObject] for serialization.
         *
         * @return A [JSONObject] containing the serialized text effect data.
         */
        private fun SerializableFenneNorParams.Text.json() =
            JSONObject(
                mapOf(
                    "uuid" to uuid.toString(),
                    "bitmap_uri" to uri.toString(),
                    "start_time" to startOnTimelineMs,
                    "duration" to effectDurationMs,
                    "timeline_index" to timelineIndex,
                    "appearance_params" to AppearanceJson.toJson(appearanceParams),
                    "coordinates_params" to CoordinatesJson.toJson(coordinatesParams),
                    "creation_timestamp" to creationTimestampMs
                )
            )

        /**
         * Parses a [JSONArray] to create a list of [SerializableFenneNorParams.Text] text effects.
         *
         * This function iterates through the provided JSONArray, attempting to deserialize
         * each JSON object into a [SerializableFenneNorParams.Text]. It uses Kotlin's `Result` type
         * for robust error handling, returning only successfully parsed effects.
         *
         * @param sourceJsonArray The [JSONArray] containing serialized text effects.
         * @return A [List] of [SerializableFenneNorParams.Text] instances. If an error occurs during
         * parsing of individual JSONObjects, that specific effect will not be included in the list.
         */
        private fun JSONArray.parse() =
            (0 until length()).mapNotNull { jsonIndex ->
                runCatching {
                    // getJSONObject throws when the element at this index is not an object, for
                    // example a bare string, which skips just that element.
                    val jsonObject = getJSONObject(jsonIndex)

                    // Worked example: for an array of three objects where the second lacks
                    // "duration", getLong throws, getOrElse returns null for that index and
                    // mapNotNull yields the first and third effects in their original order. A
                    // malformed "uuid" makes ParcelUuid.fromString throw with the same result. The
                    // key "bitmap_uri" carries the effect's uri property.
                    SerializableFenneNorParams.Text(
                        ParcelUuid.fromString(jsonObject.getString("uuid")),
                        CoordinatesJson.fromJson(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        jsonObject.getString("bitmap_uri").let(Uri::parse),
                        AppearanceJson.fromJson(jsonObject.getJSONObject("appearance_params"))
                    )
                }.getOrElse { return@mapNotNull null }
            }
    }

    //endregion

    object HiResEffectJson {
        /**
         * Produces one object. fromJson expects these objects collected into a JSONArray.
         */
        fun toJson(hiResEffect: SerializableFenneNorParams.Sticker) = hiResEffect.json()

        /**
         * Counterpart of toJson; an element missing any of the ten keys, including hi_res_url, is
         * dropped rather than failing the list.
         */
        fun fromJson(sourceJsonArray: JSONArray) = sourceJsonArray.parse()


        /**
         * Converts a [SerializableFenneNorParams.Sticker] high-resolution effect to a [JSONObject] for serialization.
         *
         * @return A [JSONObject] containing the serialized high-resolution effect data.
         */
        private fun SerializableFenneNorParams.Sticker.json() = JSONObject(
            mapOf(
                "uuid" to uuid.toString(),
                "uri" to uri.toString(),
                "start_time" to startOnTimelineMs,
                "duration" to effectDurationMs,
                "timeline_index" to timelineIndex,
                "title" to title,
                "coordinates_params" to CoordinatesJson.toJson(coordinatesParams),
                "creation_timestamp" to creationTimestampMs,
                "is_hi_res" to hiRes,
                "hi_res_url" to hiResUrl
            )
        )

        private fun JSONArray.parse(): List<SerializableFenneNorParams.Sticker> =
            (0 until length()).mapNotNull { jsonIndex ->
                runCatching {
                    val jsonObject = this.getJSONObject(jsonIndex)

                    // Arguments are positional: start_time, duration, timeline_index and
                    // creation_timestamp are read in the constructor's order, and three of them
                    // are Longs, so reordering these lines would compile yet swap timing values.
                    // All ten keys are required, and is_hi_res must be something getBoolean
                    // accepts.
                    SerializableFenneNorParams.Sticker(
                        ParcelUuid.fromString(jsonObject.getString("uuid")),
                        CoordinatesJson.fromJson(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        Uri.parse(jsonObject.getString("uri")),
                        jsonObject.getString("title"),
                        jsonObject.getBoolean("is_hi_res"),
                        jsonObject.getString("hi_res_url")
                    )
                }.getOrElse { return@mapNotNull null }
            }
    }

    /**
     * Serializes Blur effects under keys that differ from the property names: "type" stores shape
     * and "bitmap_uri" stores maskUri, and parse relies on those same keys.
     */
    object PixelateEffectJson {
        /**
         * Produces one object. fromJson expects these objects collected into a JSONArray.
         */
        fun toJson(effect: SerializableFenneNorParams.Blur) = effect.json()

        /**
         * Reads an array of objects written by toJson; elements missing any key are skipped.
         */
        fun fromJson(sourceJsonArray: JSONArray) = sourceJsonArray.parse()

        /**
         * Converts a [SerializableFenneNorParams.Blur] square effect to a [JSONObject] for serialization.
         *
         * @return A [JSONObject] containing the serialized square effect data.
         */
        private fun SerializableFenneNorParams.Blur.json(): JSONObject = JSONObject(
            mapOf(
                "uuid" to uuid.toString(),
                "start_time" to startOnTimelineMs,
                "duration" to effectDurationMs,
                "timeline_index" to timelineIndex,
                "coordinates_params" to CoordinatesJson.toJson(coordinatesParams),
                "creation_timestamp" to creationTimestampMs,
                "title" to title,
                "title_index" to titleIndex,
                "type" to shape,
                "bitmap_uri" to maskUri.toString(),
                "square_size" to squareSize
            )
        )

        /**
         * Each index is tried on its own, so a list is always returned; it is empty when the array
         * has length 0 or when every element fails.
         */
        private fun JSONArray.parse(): List<SerializableFenneNorParams.Blur> =
            (0 until length()).mapNotNull { jsonIndex ->
                runCatching {
                    val jsonObject = this.getJSONObject(jsonIndex)

                    // Constructor arguments are positional: title_index and square_size are both
                    // Ints and title and type are both Strings, so line order must match the
                    // constructor exactly or values swap silently. A missing "square_size", for
                    // example, throws and drops only this effect.
                    SerializableFenneNorParams.Blur(
                        ParcelUuid.fromString(jsonObject.getString("uuid")),
                        CoordinatesJson.fromJson(jsonObject.getJSONObject("coordinates_params")),
                        jsonObject.getLong("start_time"),
                        jsonObject.getLong("duration"),
                        jsonObject.getInt("timeline_index"),
                        jsonObject.getLong("creation_timestamp"),
                        jsonObject.getString("title"),
                        jsonObject.getInt("title_index"),
                        jsonObject.getString("type"),
                        Uri.parse(jsonObject.getString("bitmap_uri")),
                        jsonObject.getInt("square_size")
                    )
                }.getOrElse { return@mapNotNull null }
            }
    }

    //region SerializableMusicEffectParams Mapping

    object MusicEffectJson {

        /**
         * Elements are parsed independently; an unknown "type" name makes MusicEffectType.valueOf
         * throw IllegalArgumentException, which runCatching drops the same way as a missing key.
         */
        fun fromJson(sourceJsonArray: JSONArray): List<SerializableMusicEffectParams> =
            (0 until sourceJsonArray.length()).mapNotNull { jsonIndex ->
                runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(jsonIndex)

                    // Only source_artist and equalizer_effect are read with getStringOrNull, so
                    // those are the only keys allowed to be absent; the rest, including both fade
                    // durations, must be present. fadeEffect is rebuilt from two flat keys,
                    // fade_in_duration and fade_out_duration, rather than from a nested object.
                    SerializableMusicEffectParams(
                        uuid = ParcelUuid.fromString(jsonObject.getString("uuid")),
                        sourceUri = Uri.parse(jsonObject.getString("source_uri")),
                        sourceTitle = jsonObject.getString("source_title"),
                        sourceArtist = jsonObject.getStringOrNull("source_artist"),
                        timelineIndex = jsonObject.getInt("timeline_index"),
                        sourceDurationMs = jsonObject.getLong("source_duration"),
                        startOnSourceMs = jsonObject.getLong("start_on_source"),
                        effectDurationMs = jsonObject.getLong("duration"),
                        startOnTimelineMs = jsonObject.getLong("start_time"),
                        volume = jsonObject.getFloat("volume"),
                        playUri = Uri.parse(jsonObject.getString("transformed_uri")),
                        equalizerEffectFilter = jsonObject.getStringOrNull("equalizer_effect"),
                        type = MusicEffectType.valueOf(jsonObject.getString("type")),
                        normalSpeedEffectDurationMs = jsonObject.getLong("normal_speed_duration"),
                        initialUri = Uri.parse(jsonObject.getString("initial_uri")),
                        fadeEffect = FadeEffect(
                            jsonObject.getLong("fade_in_duration"),
                            jsonObject.getLong("fade_out_duration")
                        )
                    )
                }.getOrElse { return@mapNotNull null }
            }

        /**
         * Returns a single object; fromJson expects these gathered into a JSONArray.
         */
        fun toJson(effect: SerializableMusicEffectParams): JSONObject =
            effect.json()

        /**
         * "type" is stored as the enum constant name, so renaming a MusicEffectType constant makes
         * earlier output fail valueOf and be dropped. The key "transformed_uri" holds playUri and
         * "duration" holds effectDurationMs. The keys, not the property names, are what
         * fromJson reads.
         */
        private fun SerializableMusicEffectParams.json(): JSONObject = JSONObject(
            mapOf(
                "uuid" to uuid.toString(),
                "source_uri" to sourceUri.toString(),
                "source_title" to sourceTitle,
                "source_artist" to sourceArtist,
                "timeline_index" to timelineIndex,
                "source_duration" to sourceDurationMs,
                "start_on_source" to startOnSourceMs,
                "duration" to effectDurationMs,
                "start_time" to startOnTimelineMs,
                "volume" to volume,
                "transformed_uri" to playUri.toString(),
                "equalizer_effect" to equalizerEffectFilter,
                "type" to type.name,
                "normal_speed_duration" to normalSpeedEffectDurationMs,
                "initial_uri" to initialUri.toString(),
                "fade_in_duration" to fadeEffect.fadeInDurationMs,
                "fade_out_duration" to fadeEffect.fadeOutDurationMs
            )
        )
    }

    //region TimedEffect Mapping

    object TimedEffectJson {
        /**
         * Same per-element drop rule as the other mappers, with all five keys required. Unlike the
         * music mapper, "type" here is a plain Int read with getInt, so no enum name lookup can
         * make an element fail.
         */
        fun fromJson(sourceJsonArray: JSONArray): List<SerializableTimedEffectParams> =
            (0 until sourceJsonArray.length()).mapNotNull { jsonIndex ->
                runCatching {
                    val jsonObject = sourceJsonArray.getJSONObject(jsonIndex)

                    SerializableTimedEffectParams(
                        drawableClassName = jsonObject.getString("class_name"),
                        startOnTimelineMs = jsonObject.getLong("start_time"),
                        effectDurationMs = jsonObject.getLong("duration"),
                        type = jsonObject.getInt("type"),
                        additionalInfo = jsonObject.getString("additional_info")
                    )
                }.getOrElse { return@mapNotNull null }
            }

        /**
         * Returns a single object; fromJson reads an array of them.
         */
        fun toJson(effect: SerializableTimedEffectParams): JSONObject =
            effect.json()

        /**
         * "class_name" holds drawableClassName; the remaining four keys match what fromJson reads.
         */
        private fun SerializableTimedEffectParams.json() = JSONObject(
            mapOf(
                "class_name" to drawableClassName,
                "start_time" to startOnTimelineMs,
                "duration" to effectDurationMs,
                "type" to type,
                "additional_info" to additionalInfo
            )
        )

    }

    //endregion
}
