/*
 * Moshi adapter that reads and writes a RemoteEffect as a JSON object. fromJson walks the object's
 * keys, matches each against the options table by position, keeps the values in local nullable
 * slots and builds the object only after endObject. The three required strings share one String
 * adapter and type uses a second one. toJson always writes all four keys in a fixed order, and
 * type is written even when it is null.
 */
package com.fenriro.sdk.alvevo.data.source.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteEffectJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RemoteEffect>() {

    override fun fromJson(reader: JsonReader): RemoteEffect {
        var url: String? = null
        var preview: String? = null
        var eTag: String? = null
        var arType: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, so 0 is URL and 3 is type; -1 means
            // an unlisted key, whose name and value are both skipped.
            when (reader.selectName(options)) {
                // A JSON null for URL, Preview or ETag throws at once, and a repeated key
                // overwrites the earlier value.
                0 -> url = urlAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "URL", reader)
                1 -> preview = urlAdapter.fromJson(reader) ?: throw Util.unexpectedNull("preview", "Preview", reader)
                2 -> eTag = urlAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eTag", "ETag", reader)
                3 -> arType = arTypeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required key that never appeared throws missingProperty here, so
        // {"URL":"a","Preview":"b"} fails on ETag.
        return RemoteEffect(
            url ?: throw Util.missingProperty("url", "URL", reader),
            preview ?: throw Util.missingProperty("preview", "Preview", reader),
            eTag ?: throw Util.missingProperty("eTag", "ETag", reader),
            arType,
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteEffect?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("URL")
        urlAdapter.toJson(writer, value_.url)
        writer.name("Preview")
        urlAdapter.toJson(writer, value_.preview)
        writer.name("ETag")
        urlAdapter.toJson(writer, value_.eTag)
        writer.name("type")
        arTypeAdapter.toJson(writer, value_.arType)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(34) {
            append("GeneratedJsonAdapter(").append("RemoteEffect").append(')')
        }


    private val options: JsonReader.Options = JsonReader.Options.of("URL", "Preview", "ETag", "type")
    private val urlAdapter = moshi.adapter<String>(String::class.java, emptySet(), "url")
    private val arTypeAdapter = moshi.adapter<String>(String::class.java, emptySet(), "arType")
}
