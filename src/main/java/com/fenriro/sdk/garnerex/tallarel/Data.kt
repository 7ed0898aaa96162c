package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Payload of a GetPlayMusic reply: the category tree.
 */
@JsonClass(generateAdapter = true)
data class Data(
    @field:Json(name = "categories")
    val categories: List<Category>
)
