/*
 * A named group with an integer id ("group_id" in JSON) and its list of channels.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Group(
    @field:Json(name = "name")
    val name: String,

    @field:Json(name = "group_id")
    val groupId: Int,

    @field:Json(name = "channels")
    val channels: List<Channel>
)
