/*
 * Maps a JSON object holding a single categories array to Data and back. It uses a Moshi adapter
 * for List<Category>, so each element goes through Category's own adapter. fromJson skips other
 * keys and requires categories to be present and non-null. toJson writes only that key.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Data>() {

    private val options: JsonReader.Options = JsonReader.Options.of("categories")

    private val categoriesAdapter: JsonAdapter<List<Category>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Category::class.java),
        emptySet(), "categories")

    override fun fromJson(reader: JsonReader): Data {
        var categories: List<Category>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An empty array yields an empty list and passes; only a JSON null or a missing
                // key fails.
                0 -> categories = categoriesAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("categories", "categories", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The missing-key check runs only after the whole object is read, so categories may appear
        // after any number of unknown keys.
        reader.endObject()
        return Data(
            categories = categories ?: throw Util.missingProperty("categories", "categories",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Data?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("categories")
        categoriesAdapter.toJson(writer, value.categories)
        writer.endObject()
    }

    /**
     * The capacity 26 is the length of "GeneratedJsonAdapter(Data)": 21 + 4 + 1.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("Data").append(')')
    }
}
