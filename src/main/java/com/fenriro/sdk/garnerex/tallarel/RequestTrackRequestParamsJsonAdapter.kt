/*
 * Converts RequestTrackRequestParams to and from JSON, where "params" is required and "method" may
 * be left out to get its default. fromJson records in a bit mask whether "method" was seen. It
 * then calls either the plain constructor or Kotlin's default-argument constructor, which is found
 * by reflection once and cached. toJson always writes both keys and hands "params" to the
 * RequestTrackParams adapter.
 */
package com.fenriro.sdk.garnerex.tallarel

import java.lang.reflect.Constructor

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RequestTrackRequestParamsJsonAdapter(moshi: Moshi) : JsonAdapter<RequestTrackRequestParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("method", "params")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "method")
    /**
     * Nested params are read and written through the adapter Moshi supplies for
     * RequestTrackParams, so its key rules apply inside "params".
     */
    private val requestTrackParamsAdapter: JsonAdapter<RequestTrackParams> = moshi
            .adapter(RequestTrackParams::class.java, emptySet(), "params")

    @Volatile
    private var constructorRef: Constructor<RequestTrackRequestParams>? = null

    override fun fromJson(reader: JsonReader): RequestTrackRequestParams {
        var method: String? = null
        var params: RequestTrackParams? = null
        // Bit 0 stays set while "method" is absent, so its default value is used.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    method = this.stringAdapter.fromJson(reader)
                    if (method == null) {
                        throw Util.unexpectedNull("method", "method", reader)
                    }
                    // Clearing bit 0 turns -1 into -2, which is 1.inv(), the value checked after
                    // the loop.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    params = this.requestTrackParamsAdapter.fromJson(reader)
                    if (params == null) {
                        throw Util.unexpectedNull("params", "params", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is equal only when "method" was present, so the cast to String holds and no default
        // is needed.
        return if (mask0 == 1.inv()) {
            if (params == null) {
                throw Util.missingProperty("params", "params", reader)
            }
            RequestTrackRequestParams(
                    method as String, params)
        } else {
            // Example: {"params": {...}} leaves mask0 at -1, so this constructor receives method
            // as null with bit 0 set and substitutes "RequestTrack"; the final null fills the
            // marker parameter.
            val localConstructor = this.constructorRef ?: RequestTrackRequestParams::class.java.
                    getDeclaredConstructor(String::class.java, RequestTrackParams::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            localConstructor.newInstance(method, params ?: throw Util.missingProperty("params",
                    "params", reader), mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: RequestTrackRequestParams?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("method")
        this.stringAdapter.toJson(writer, value.method)
        writer.name("params")
        this.requestTrackParamsAdapter.toJson(writer, value.params)
        writer.endObject()
    }

    override fun toString(): String {
        val sb = StringBuilder(47)
        sb.append("GeneratedJsonAdapter(").append("RequestTrackRequestParams").append(')')
        return sb.toString()
    }
}
