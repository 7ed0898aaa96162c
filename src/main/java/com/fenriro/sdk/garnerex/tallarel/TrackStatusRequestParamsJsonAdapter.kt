/*
 * Converts TrackStatusRequestParams to and from JSON, with "params" required and "method"
 * optional. While reading, a bit mask notes whether "method" appeared. If it did, the plain
 * constructor is called; otherwise Kotlin's default-argument constructor is looked up by
 * reflection, cached and called with the mask. Writing always emits both keys, with "params"
 * handled by the BaseParams adapter.
 */
package com.fenriro.sdk.garnerex.tallarel

import java.lang.reflect.Constructor

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackStatusRequestParamsJsonAdapter(moshi: Moshi) : JsonAdapter<TrackStatusRequestParams>() {
    private val options: JsonReader.Options = JsonReader.Options.of("method", "params")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "method")

    /**
     * BaseParams comes from the adapter Moshi resolves for that type, so the rules for its fields
     * apply inside "params".
     */
    private val baseParamsAdapter: JsonAdapter<BaseParams> = moshi.adapter(BaseParams::class.java,
            emptySet(), "params")

    @Volatile
    private var constructorRef: Constructor<TrackStatusRequestParams>? = null

    override fun fromJson(reader: JsonReader): TrackStatusRequestParams {
        var method: String? = null
        var params: BaseParams? = null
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
                    // -1 and 1.inv() gives -2, recording that "method" was supplied.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    params = this.baseParamsAdapter.fromJson(reader)
                    // An explicit "params": null is rejected here, separately from a missing key,
                    // which is reported after the loop.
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
        return if (mask0 == 1.inv()) {
            if (params == null) {
                throw Util.missingProperty("params", "params", reader)
            }
            TrackStatusRequestParams(
                    method as String, params)
        } else {
            val localConstructor = this.constructorRef ?: TrackStatusRequestParams::class.java.
                    getDeclaredConstructor(String::class.java, BaseParams::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // A missing "params" still fails in this branch. For {"params": {...}} the call passes
            // method as null and mask -1, so the default "TrackStatus" is used.
            localConstructor.newInstance(method, params ?: throw Util.missingProperty("params",
                    "params", reader), mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: TrackStatusRequestParams?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("method")
        this.stringAdapter.toJson(writer, value.method)
        writer.name("params")
        this.baseParamsAdapter.toJson(writer, value.params)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 46 is the label length: 21 for the prefix, 24 for the type name and 1 for the
        // parenthesis.
        val sb = StringBuilder(46)
        sb.append("GeneratedJsonAdapter(").append("TrackStatusRequestParams").append(')')
        return sb.toString()
    }
}
