/*
 * Converts RequestTrackResponse to and from a JSON object with optional "data" and "error" keys,
 * each handled by the adapter Moshi supplies for its type. No field is required: fromJson never
 * throws for a missing key, and toJson names both keys on every call.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RequestTrackResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RequestTrackResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data", "error")

    private val dataAdapter: JsonAdapter<RequestTrackData?> = moshi.adapter(RequestTrackData::class.java,
            emptySet(), "data")

    private val errorAdapter: JsonAdapter<Error?> = moshi.adapter(Error::class.java, emptySet(), "error")

    override fun fromJson(reader: JsonReader): RequestTrackResponse {
        var data: RequestTrackData? = null
        var error: Error? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // A JSON null and an absent key both leave the field null, and a repeated key
                // keeps its last value.
                0 -> data = this.dataAdapter.fromJson(reader)
                1 -> error = this.errorAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RequestTrackResponse(
                data,
                error
        )
    }

    override fun toJson(writer: JsonWriter, value: RequestTrackResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        // If data is null, a Moshi writer left at its default of not serializing nulls drops the
        // "data" name, so the output may hold only "error".
        this.dataAdapter.toJson(writer, value.data)
        writer.name("error")
        this.errorAdapter.toJson(writer, value.error)
        writer.endObject()
    }

    override fun toString(): String {
        val sb = StringBuilder(42)
        sb.append("GeneratedJsonAdapter(").append("RequestTrackResponse").append(')')
        return sb.toString()
    }
}
