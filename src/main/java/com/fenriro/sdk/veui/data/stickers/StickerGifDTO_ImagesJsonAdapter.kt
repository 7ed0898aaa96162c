/*
 * Reads and writes StickerGifDTO.Images, mapping the JSON key "fixed_height_small" to preview and
 * "original" to original. Each key is optional and may hold null, so a missing rendition becomes a
 * null field rather than an error. Both values are decoded by one GifData adapter looked up from
 * Moshi.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class StickerGifDTO_ImagesJsonAdapter(moshi: Moshi) :
    JsonAdapter<StickerGifDTO.Images>() {
    /**
     * Position sets the selectName result: 0 fills preview, 1 fills original, and anything else is
     * skipped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fixed_height_small", "original")

    private val gifDataAdapter: JsonAdapter<StickerGifDTO.GifData?> =
        moshi.adapter(StickerGifDTO.GifData::class.java, emptySet(), "preview")

    public override fun toString(): String = buildString(42) {
                append("GeneratedJsonAdapter(").append("StickerGifDTO.Images").append(')') }

    public override fun fromJson(reader: JsonReader): StickerGifDTO.Images {
        var preview: StickerGifDTO.GifData? = null
        var original: StickerGifDTO.GifData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // For example, an object holding only "original" yields Images(preview = null,
                // original = GifData(...)).
                0 -> preview = gifDataAdapter.fromJson(reader)
                1 -> original = gifDataAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return StickerGifDTO.Images(
            preview = preview,
            original = original
        )
    }

    public override fun toJson(writer: JsonWriter, value: StickerGifDTO.Images?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Writing uses the JSON names, not the Kotlin property names, so the output reads back
        // through fromJson.
        writer.name("fixed_height_small")
        gifDataAdapter.toJson(writer, value.preview)
        writer.name("original")
        gifDataAdapter.toJson(writer, value.original)
        writer.endObject()
    }
}
