/*
 * Response holding result data or an error; both properties are nullable and may be absent.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetPlayMusicResponse(
    @field:Json(name = "data")
    val data: Data?,

    @field:Json(name = "error")
    val error: Error?
)
