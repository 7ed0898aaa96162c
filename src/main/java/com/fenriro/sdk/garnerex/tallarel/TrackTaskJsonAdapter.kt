/*
 * Converts TrackTask to and from a JSON object using fixed key names. fromJson reads keys in any
 * order into nullable locals and skips unknown keys. It builds the object only after the closing
 * brace, so an explicit null or a missing key fails with a descriptive exception. toJson writes
 * all four fields in a fixed order through the shared String and Int adapters.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackTaskJsonAdapter(moshi: Moshi) : JsonAdapter<TrackTask>() {
    /**
     * The position of each name in this list is what selectName returns, so the when branches 0 to
     * 3 must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("task_id", "task_status_code",
            "task_status_text", "download_link")
    /**
     * One String adapter is shared by taskId, statusName and url.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "taskId")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "statusCode")
    override fun fromJson(reader: JsonReader): TrackTask {
        var taskId: String? = null
        var statusCode: Int? = null
        var statusName: String? = null
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for this key throws unexpectedNull at once, naming both the Kotlin
                // property and the JSON key.
                0 -> taskId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskId",
                        "task_id", reader)
                1 -> statusCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("statusCode",
                        "task_status_code", reader)
                2 -> statusName = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("statusName", "task_status_text", reader)
                3 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                        "download_link", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object leaves its local null and throws missingProperty here; if a
        // key appears twice, the last value read wins.
        return TrackTask(
                taskId = taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
                statusCode = statusCode ?: throw Util.missingProperty("statusCode",
                        "task_status_code", reader),
                statusName = statusName ?: throw Util.missingProperty("statusName",
                        "task_status_text", reader),
                url = url ?: throw Util.missingProperty("url", "download_link", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: TrackTask?) {
        // A null value is rejected instead of being written as JSON null; wrapping this adapter
        // with nullSafe() allows it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("task_id")
        stringAdapter.toJson(writer, value.taskId)
        writer.name("task_status_code")
        intAdapter.toJson(writer, value.statusCode)
        writer.name("task_status_text")
        stringAdapter.toJson(writer, value.statusName)
        writer.name("download_link")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }

    /**
     * The capacity of 31 equals the length of "GeneratedJsonAdapter(TrackTask)".
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("TrackTask").append(')')
    }
}
