package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * tallarelApiKey is passed to BaseParams and is not a property here. All five fields are strings,
 * and the JSON key is spelled "intencity".
 */
@JsonClass(generateAdapter = true)
class RequestTrackParams(
    tallarelApiKey: String,

    @field:Json(name = "playlist")
    val playlist: String,

    @field:Json(name = "duration")
    val duration: String,

    @field:Json(name = "format")
    val format: String,

    @field:Json(name = "intencity")
    val intencity: String,

    @field:Json(name = "bitrate")
    val bitrate: String
) : BaseParams(tallarelApiKey)
