/*
 * Moshi-mapped record of a task's id, numeric status code, status text and download link, read
 * from snake_case JSON keys.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackTask(
    @Json(name = "task_id") val taskId: String,
    @Json(name = "task_status_code") val statusCode: Int,
    @Json(name = "task_status_text") val statusName: String,
    @Json(name = "download_link") val url: String,
)
