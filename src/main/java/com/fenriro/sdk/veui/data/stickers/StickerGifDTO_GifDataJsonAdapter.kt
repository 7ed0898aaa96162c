/*
 * Reads and writes StickerGifDTO.GifData, whose single "url" key is optional: an absent key and a
 * JSON null both give a null url, and unknown keys are skipped.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class StickerGifDTO_GifDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<StickerGifDTO.GifData>() {
    /**
     * Index 0 from selectName means "url", and every other key maps to -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "url"
    )

    public override fun toString(): String = buildString(43) {
                append("GeneratedJsonAdapter(").append("StickerGifDTO.GifData").append(')') }

    public override fun fromJson(reader: JsonReader): StickerGifDTO.GifData {
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check here, unlike the id and title reads in the StickerGifDTO
                // adapter, because url is declared nullable.
                0 -> url = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return StickerGifDTO.GifData(
            url = url
        )
    }

    /**
     * The "url" name is always written, and the possibly null value is handed on to the String
     * adapter.
     */
    public override fun toJson(writer: JsonWriter, value: StickerGifDTO.GifData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
}
