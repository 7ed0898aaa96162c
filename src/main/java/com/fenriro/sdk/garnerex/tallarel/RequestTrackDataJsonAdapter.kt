/*
 * Converts RequestTrackData to and from JSON as an object with the single required key "tasks", a
 * list of TrackTask values handled by a nested list adapter. Unknown keys are skipped. An explicit
 * null fails at once, and an object without "tasks" fails after it is closed.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RequestTrackDataJsonAdapter(moshi: Moshi) : JsonAdapter<RequestTrackData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("tasks")

    private val tasksAdapter: JsonAdapter<List<TrackTask>> =
            moshi.adapter(Types.newParameterizedType(MutableList::class.java, TrackTask::class.java), emptySet(), "tasks")

    /**
     * Capacity 38 equals the label length: 21 prefix characters, 16 for "RequestTrackData" and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("RequestTrackData").append(')')
    }

    override fun fromJson(reader: JsonReader): RequestTrackData {
        var tasks: List<TrackTask>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    tasks = tasksAdapter.fromJson(reader)
                    if (tasks == null) {
                        throw Util.unexpectedNull("tasks", "tasks", reader)
                    }
                }
            }
        }
        reader.endObject()
        // An empty "tasks" array passes both checks, so a RequestTrackData with no tasks is
        // accepted.
        return RequestTrackData(
            tasks = tasks ?: throw Util.missingProperty("tasks", "tasks", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RequestTrackData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tasks")
        tasksAdapter.toJson(writer, value_.tasks)
        writer.endObject()
    }
}
