/*
 * Converts GetPlayMusicRequestParams to and from JSON under the keys "method" and "params".
 * fromJson records in a bit mask whether "method" appeared. If it did, the data class constructor
 * is called directly. Otherwise a reflective constructor that also takes the mask supplies the
 * default method name. "params" has no default and must be present.
 */
package com.fenriro.sdk.garnerex.tallarel

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GetPlayMusicRequestParamsJsonAdapter(moshi: Moshi) : JsonAdapter<GetPlayMusicRequestParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("method", "params")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "method")

    private val baseParamsAdapter: JsonAdapter<BaseParams> = moshi.adapter(BaseParams::class.java, emptySet(),
        "params")

    /**
     * Holds the defaults-aware constructor after its first lookup so later reads skip reflection;
     * volatile so a reference stored by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<GetPlayMusicRequestParams>? = null

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("GetPlayMusicRequestParams").append(')')
    }

    override fun fromJson(reader: JsonReader): GetPlayMusicRequestParams {
        var method: String? = null
        var params: BaseParams? = null
        reader.beginObject()
        // A set bit marks a parameter that was absent and takes its default value
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    method = stringAdapter.fromJson(reader)
                    if (method == null) {
                        throw Util.unexpectedNull("method", "method", reader)
                    }
                    // Clears bit 0, the bit for "method"; with no other defaulted parameter the
                    // mask then equals 0xfffffffe.
                    mask0 = mask0 and (0x00000001.inv())
                }
                1 -> {
                    params = baseParamsAdapter.fromJson(reader)
                    if (params == null) {
                        throw Util.unexpectedNull("params", "params", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Example: input {"params":{...}} never clears bit 0, so the mask stays -1 and the else
        // branch runs; with "method" present the mask is 0xfffffffe and the plain constructor is
        // used.
        return if (mask0 == 0xfffffffe.toInt()) {
            GetPlayMusicRequestParams(
                method = method as String,
                params = params ?: throw Util.missingProperty("params", "params", reader)
            )
        } else {
            val localConstructor: Constructor<GetPlayMusicRequestParams> =
                this.constructorRef ?:
                GetPlayMusicRequestParams::class.java.getDeclaredConstructor(String::class.java,
                    BaseParams::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Arguments follow the constructor's parameter order, then the mask, then null for the
            // marker parameter; method may be null here because the set bit 0 makes the
            // constructor use "GetPlayMusic" instead.
            localConstructor.newInstance(
                method,
                params ?: throw Util.missingProperty("params", "params", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: GetPlayMusicRequestParams?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("method")
        stringAdapter.toJson(writer, value_.method)
        writer.name("params")
        baseParamsAdapter.toJson(writer, value_.params)
        writer.endObject()
    }
}
