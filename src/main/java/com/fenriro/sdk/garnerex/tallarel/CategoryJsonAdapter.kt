/*
 * Reads and writes Category as a JSON object with the keys category_id, name, playlist and groups.
 * fromJson stores each field in a nullable local as its key appears, so keys may come in any
 * order, and it skips unknown keys. It builds the Category only after the object ends, throwing if
 * any field is missing. An explicit JSON null for any field fails at once. toJson always writes
 * all four keys in a fixed order.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CategoryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Category>() {

    /**
     * The order here sets the indices 0 to 3 used in fromJson. Reordering these names without
     * changing the when branches would put values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("category_id", "name",
            "playlist", "groups")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(), "categoryId")

    /**
     * One String adapter serves both name and playlist, since both are plain Strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "name")

    /**
     * Types.newParameterizedType builds the List<Group> type, so Moshi decodes each element with
     * its adapter for Group.
     */
    private val groupsAdapter: JsonAdapter<List<Group>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Group::class.java),
        emptySet(), "groups")

    override fun fromJson(reader: JsonReader): Category {
        var categoryId: Int? = null
        var name: String? = null
        var playlist: String? = null
        var groups: List<Group>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> categoryId = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("categoryId", "category_id", reader)

                1 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)

                2 -> playlist = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("playlist", "playlist", reader)

                3 -> groups = groupsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("groups", "groups", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"category_id":1,"name":"A","groups":[]} with no playlist throws
        // missingProperty for playlist, even though the other three fields were read.
        return Category(
            categoryId = categoryId ?: throw Util.missingProperty("categoryId", "category_id",
                reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            playlist = playlist ?: throw Util.missingProperty("playlist", "playlist", reader),
            groups = groups ?: throw Util.missingProperty("groups", "groups", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Category?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category_id")
        intAdapter.toJson(writer, value.categoryId)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("playlist")
        stringAdapter.toJson(writer, value.playlist)
        writer.name("groups")
        groupsAdapter.toJson(writer, value.groups)
        writer.endObject()
    }

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Category").append(')')
    }
}
