/*
 * Error payload pairing a numeric code with its text, read from the JSON keys code and text.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Error(

    @field:Json(name = "code")
    val code: Int,

    @field:Json(name = "text")
    val text: String
)
