/*
 * A channel with its numeric id and name, read from the JSON keys channel_id and name.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Channel(

    @field:Json(name = "channel_id")
    val channelId: Int,

    @field:Json(name = "name")
    val name: String
)
