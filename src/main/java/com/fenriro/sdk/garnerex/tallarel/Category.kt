/*
 * One category of a response, holding its id, name, playlist string and list of Group entries,
 * mapped from snake_case JSON keys.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Category(

    @field:Json(name = "category_id")
    val categoryId: Int,

    @field:Json(name = "name")
    val name: String,

    @field:Json(name = "playlist")
    val playlist: String,

    @field:Json(name = "groups")
    val groups: List<Group>
)
