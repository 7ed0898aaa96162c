/*
 * Moshi adapter for RemoteEffectsResponse, an object holding a single effects list. fromJson reads
 * only the effects key and skips all others. It hands the array to a list adapter that resolves
 * the RemoteEffect element adapter through the same Moshi instance. toJson writes just that one
 * key.
 */
package com.fenriro.sdk.alvevo.data.source.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RemoteEffectsResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RemoteEffectsResponse>() {

    override fun fromJson(reader: JsonReader): RemoteEffectsResponse {
        var effects: List<RemoteEffect>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null effects value throws, while an empty array is accepted and yields an
                // empty list.
                0 -> effects = effectsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("effects", "effects", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing effects key throws, so {} fails rather than giving an empty list.
        return RemoteEffectsResponse(
            effects ?: throw Util.missingProperty("effects", "effects", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RemoteEffectsResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("effects")
        effectsAdapter.toJson(writer, value_.effects)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(43) {
            append("GeneratedJsonAdapter(").append("RemoteEffectsResponse").append(')')
        }


    private val options: JsonReader.Options = JsonReader.Options.of("effects")
    /**
     * The parameterized type MutableList<RemoteEffect> makes Moshi return a list adapter, and it
     * is created once when this adapter is constructed.
     */
    private val effectsAdapter = moshi.adapter<List<RemoteEffect>>(Types.newParameterizedType(
        MutableList::class.java,
        RemoteEffect::class.java
    ), emptySet(), "effects")
}
