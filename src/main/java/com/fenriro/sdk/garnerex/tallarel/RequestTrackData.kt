package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload of RequestTrack and TrackStatus replies: the generation tasks.
 */
@JsonClass(generateAdapter = true)
data class RequestTrackData(
    @field:Json(name = "tasks")
    val tasks: List<TrackTask>
)
