/*
 * Converts RequestTrackParams to and from a JSON object, reading keys in any order and writing
 * them in one fixed order. fromJson collects each known key into its own nullable local and skips
 * unknown keys. It checks all six only after the object closes, so a key whose value is null and a
 * key that is absent fail at different points with different errors. toJson needs a non-null value
 * and writes all six keys.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes RequestTrackParams as one JSON object of six required strings. The property
 * tallarelApiKey travels under the JSON key "pat", not under its own name.
 */
class RequestTrackParamsJsonAdapter(moshi: Moshi) : JsonAdapter<RequestTrackParams>() {
    /**
     * The index order here must match the when branches in fromJson: selectName returns 0 for
     * "pat" up to 5 for "bitrate", and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pat", "playlist", "duration",
        "format", "intencity", "bitrate")

    /**
     * One String adapter is shared by all six fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "tallarelApiKey")

    /**
     * If a key appears twice, the later value is kept, because each branch simply overwrites its
     * local.
     */
    override fun fromJson(reader: JsonReader): RequestTrackParams {
        var tallarelApiKey: String? = null
        var playlist: String? = null
        var duration: String? = null
        var format: String? = null
        var intencity: String? = null
        var bitrate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    tallarelApiKey = this.stringAdapter.fromJson(reader)
                    // An explicit JSON null, such as "pat": null, fails here at once, before the
                    // rest of the object is read.
                    if (tallarelApiKey == null) {
                        throw Util.unexpectedNull("tallarelApiKey", "pat", reader)
                    }
                }
                1 -> {
                    playlist = this.stringAdapter.fromJson(reader)
                    if (playlist == null) {
                        throw Util.unexpectedNull("playlist", "playlist", reader)
                    }
                }
                2 -> {
                    duration = this.stringAdapter.fromJson(reader)
                    if (duration == null) {
                        throw Util.unexpectedNull("duration", "duration", reader)
                    }
                }
                3 -> {
                    format = this.stringAdapter.fromJson(reader)
                    if (format == null) {
                        throw Util.unexpectedNull("format", "format", reader)
                    }
                }
                4 -> {
                    intencity = this.stringAdapter.fromJson(reader)
                    if (intencity == null) {
                        throw Util.unexpectedNull("intencity", "intencity", reader)
                    }
                }
                5 -> {
                    bitrate = this.stringAdapter.fromJson(reader)
                    if (bitrate == null) {
                        throw Util.unexpectedNull("bitrate", "bitrate", reader)
                    }
                }
                -1 -> {
                    // An unknown key's name and value are both consumed, so the loop stays aligned
                    // on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are found only after endObject, and the checks run in constructor order, so
        // an object missing both "pat" and "bitrate" reports "pat".
        if (tallarelApiKey == null) {
            throw Util.missingProperty("tallarelApiKey", "pat", reader)
        }
        if (playlist == null) {
            throw Util.missingProperty("playlist", "playlist", reader)
        }
        if (duration == null) {
            throw Util.missingProperty("duration", "duration", reader)
        }
        if (format == null) {
            throw Util.missingProperty("format", "format", reader)
        }
        if (intencity == null) {
            throw Util.missingProperty("intencity", "intencity", reader)
        }
        if (bitrate == null) {
            throw Util.missingProperty("bitrate", "bitrate", reader)
        }
        return RequestTrackParams(
                tallarelApiKey,
                playlist,
                duration,
                format,
                intencity,
                bitrate
        )
    }

    override fun toJson(writer: JsonWriter, value: RequestTrackParams?) {
        // Null is refused rather than written as JSON null; callers that need null must wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The key is "pat" even though the property is tallarelApiKey, which matches slot 0 in
        // fromJson, so a written object reads back unchanged.
        writer.name("pat")
        this.stringAdapter.toJson(writer, value.tallarelApiKey)
        writer.name("playlist")
        this.stringAdapter.toJson(writer, value.playlist)
        writer.name("duration")
        this.stringAdapter.toJson(writer, value.duration)
        writer.name("format")
        this.stringAdapter.toJson(writer, value.format)
        writer.name("intencity")
        this.stringAdapter.toJson(writer, value.intencity)
        writer.name("bitrate")
        this.stringAdapter.toJson(writer, value.bitrate)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 40 is the exact label length: 21 characters of prefix, 18 of type name and the
        // closing parenthesis.
        val sb = StringBuilder(40)
        sb.append("GeneratedJsonAdapter(").append("RequestTrackParams").append(')')
        return sb.toString()
    }
}
