/*
 * Request body naming the remote method, "GetPlayMusic" unless overridden, and its parameter
 * object.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetPlayMusicRequestParams(
    @field:Json(name = "method")
    val method: String = "GetPlayMusic",

    @field:Json(name = "params")
    val params: BaseParams
)
