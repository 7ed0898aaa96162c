/*
 * Request body whose "method" key defaults to "TrackStatus" and whose "params" key carries
 * BaseParams.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackStatusRequestParams(
        @Json(name = "method")
        val method: String = "TrackStatus",

        @Json(name = "params")
        val params: BaseParams
)
