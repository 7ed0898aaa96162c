/*
 * Converts Group to and from JSON with three required keys: "name", "group_id" and "channels".
 * fromJson reads them in any order into local nullable holders. It rejects an explicit null as
 * soon as it is read, and after the object closes it rejects any key that never appeared. Errors
 * cite both the Kotlin property and the JSON key, such as "groupId" and "group_id". toJson writes
 * the three keys in fixed order.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GroupJsonAdapter(moshi: Moshi) : JsonAdapter<Group>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name", "group_id", "channels")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "groupId")

    /**
     * Requested as a parameterized List of Channel so each element goes through the Channel
     * adapter; an empty JSON array is accepted and gives an empty list.
     */
    private val channelListAdapter: JsonAdapter<List<Channel>> =
            moshi.adapter(Types.newParameterizedType(MutableList::class.java, Channel::class.java), emptySet(), "channels")

    /**
     * Capacity 27 equals the label length: 21 prefix characters, 5 for "Group" and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Group").append(')')
    }

    override fun fromJson(reader: JsonReader): Group {
        var name: String? = null
        var groupId: Int? = null
        var channels: List<Channel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    groupId = intAdapter.fromJson(reader)
                    if (groupId == null) {
                        throw Util.unexpectedNull("groupId", "group_id", reader)
                    }
                }
                2 -> {
                    channels = channelListAdapter.fromJson(reader)
                    if (channels == null) {
                        throw Util.unexpectedNull("channels", "channels", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Each elvis throw fires only when its key was absent, since a key present with null has
        // already thrown inside the loop.
        return Group(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            groupId = groupId ?: throw Util.missingProperty("groupId", "group_id", reader),
            channels = channels ?: throw Util.missingProperty("channels", "channels", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Group?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("group_id")
        intAdapter.toJson(writer, value_.groupId)
        writer.name("channels")
        channelListAdapter.toJson(writer, value_.channels)
        writer.endObject()
    }
}
