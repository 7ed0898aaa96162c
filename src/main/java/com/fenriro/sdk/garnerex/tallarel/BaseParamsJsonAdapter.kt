/*
 * Converts BaseParams to and from a JSON object whose only known key is "pat". fromJson matches
 * names against the precomputed options, hands the value to Moshi's String adapter and skips
 * unknown keys. It fails if "pat" is null or absent. toJson writes exactly that one key and
 * rejects a null value.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BaseParamsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BaseParams>() {

    private val options: JsonReader.Options = JsonReader.Options.of("pat")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "tallarelApiKey")

    override fun fromJson(reader: JsonReader): BaseParams {
        var tallarelApiKey: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of the name in options, 0 for "pat", or -1 for any
            // other name.
            when (reader.selectName(options)) {
                0 -> tallarelApiKey = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("tallarelApiKey", "pat", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "pat" appears twice, the last value read wins, because each match overwrites the
        // local.
        return BaseParams(
            tallarelApiKey = tallarelApiKey ?:
                throw Util.missingProperty("tallarelApiKey", "pat", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: BaseParams?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pat")
        stringAdapter.toJson(writer, value.tallarelApiKey)
        writer.endObject()
    }

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("BaseParams").append(')')
    }
}
