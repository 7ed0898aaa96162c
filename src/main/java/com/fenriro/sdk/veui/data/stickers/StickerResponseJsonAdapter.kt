/*
 * Converts StickerResponse to and from JSON with the keys "data" and "pagination". The list of
 * StickerGifDTO is decoded through a List adapter built from a parameterized type, which uses
 * Moshi's adapter for each element. data is required and non-null, while pagination may be absent
 * or null.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util

internal class StickerResponseJsonAdapter(moshi: Moshi) : JsonAdapter<StickerResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("data", "pagination")

    /**
     * Types.newParameterizedType keeps the element type, so Moshi resolves the adapter for
     * List<StickerGifDTO> with StickerGifDTO as its element.
     */
    private val listAdapter: JsonAdapter<List<StickerGifDTO>> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            StickerGifDTO::class.java
        ), emptySet(), "data"
    )

    private val paginationAdapter: JsonAdapter<StickerPaginationDTO> =
        moshi.adapter(
            StickerPaginationDTO::class.java,
            emptySet(), "pagination"
        )

    public override fun toString(): String = buildString(37) {
                append("GeneratedJsonAdapter(").append("StickerResponse").append(')') }

    public override fun fromJson(reader: JsonReader): StickerResponse {
        var data: List<StickerGifDTO>? = null
        var pagination: StickerPaginationDTO? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for "data" throws, while an empty array is accepted and gives an
                // empty list.
                0 -> data =
                    listAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data",
                            reader)
                // There is no null check here, so "pagination": null and a missing key both leave
                // pagination null.
                1 -> pagination = paginationAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only data is checked for absence, and the error labels it "data_".
        return StickerResponse(
            data = data ?: throw Util.missingProperty("data_", "data", reader),
            pagination = pagination
        )
    }

    public override fun toJson(writer: JsonWriter, value: StickerResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        listAdapter.toJson(writer, value.data)
        writer.name("pagination")
        paginationAdapter.toJson(writer, value.pagination)
        writer.endObject()
    }
}
