/*
 * Converts StickerPaginationDTO to and from JSON with three integer keys. fromJson collects
 * offset, total_count and count into nullable locals while iterating the object, skipping unknown
 * keys, and constructs the DTO only once all three are present and non-null. toJson writes the
 * same three keys in a fixed order.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

internal class StickerPaginationDTOJsonAdapter(moshi: Moshi) :
    JsonAdapter<StickerPaginationDTO>() {
    /**
     * Indices follow this order: 0 for offset, 1 for total_count, 2 for count, and -1 for any
     * other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("offset", "total_count", "count")

    /**
     * A single Int adapter reads and writes all three fields.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(), "offset"
    )

    public override fun toString(): String = buildString(42) {
                append("GeneratedJsonAdapter(").append("StickerPaginationDTO").append(')') }

    public override fun fromJson(reader: JsonReader): StickerPaginationDTO {
        var offset: Int? = null
        var totalCount: Int? = null
        var returnedCount: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    offset = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset",
                            "offset", reader)
                // Error messages carry both names, the Kotlin property first and the JSON key
                // second, for example "totalCount" and "total_count".
                1 -> totalCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalCount",
                        "total_count", reader)
                2 -> returnedCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("returnedCount",
                        "count", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each ?: throw turns a key never seen in the object into a missing-property error; for
        // example, {"offset":0,"count":25} fails on totalCount.
        return StickerPaginationDTO(
            offset = offset ?: throw Util.missingProperty("offset", "offset", reader),
            totalCount = totalCount ?: throw Util.missingProperty("totalCount",
                    "total_count", reader),
            returnedCount = returnedCount ?: throw Util.missingProperty("returnedCount",
                    "count", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value: StickerPaginationDTO?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("offset")
        intAdapter.toJson(writer, value.offset)
        writer.name("total_count")
        intAdapter.toJson(writer, value.totalCount)
        // The JSON key "count" holds returnedCount.
        writer.name("count")
        intAdapter.toJson(writer, value.returnedCount)
        writer.endObject()
    }
}
