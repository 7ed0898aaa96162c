/*
 * Converts StickerGifDTO to and from JSON objects keyed "id", "images" and "title". fromJson fills
 * nullable locals by key while walking the object, then builds the DTO after endObject, so all
 * three keys must be present and non-null. Nested images go through the Images adapter taken from
 * the same Moshi instance, which also supplies the String adapter shared by id and title.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util

internal class StickerGifDTOJsonAdapter(moshi: Moshi) : JsonAdapter<StickerGifDTO>() {
    /**
     * The order here fixes the indices selectName returns: 0 for "id", 1 for "images", 2 for
     * "title", and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "images", "title")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "id"
    )

    private val imagesAdapter: JsonAdapter<StickerGifDTO.Images> =
        moshi.adapter(StickerGifDTO.Images::class.java, emptySet(), "images")

    /**
     * Capacity 35 is the exact length of the label: 21 characters for "GeneratedJsonAdapter(", 13
     * for the class name and 1 for the closing parenthesis.
     */
    public override fun toString(): String = buildString(35) {
                append("GeneratedJsonAdapter(").append("StickerGifDTO").append(')') }

    public override fun fromJson(reader: JsonReader): StickerGifDTO {
        var id: String? = null
        var images: StickerGifDTO.Images? = null
        var title: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null throws here, and if a key repeats, the later value
                // overwrites the earlier one.
                0 ->
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                1 ->
                    images = imagesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("images",
                            "images", reader)
                2 ->
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key never seen in the object leaves its local null and throws a missing-property error
        // here, so a partial object never yields a DTO.
        return StickerGifDTO(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            images = images ?: throw Util.missingProperty("images", "images", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader)
        )
    }

    public override fun toJson(writer: JsonWriter, value: StickerGifDTO?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("images")
        imagesAdapter.toJson(writer, value.images)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
