/*
 * Request body whose "method" key defaults to "RequestTrack" and whose "params" key carries
 * RequestTrackParams.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RequestTrackRequestParams(
        @Json(name = "method")
        val method: String = "RequestTrack",

        @Json(name = "params")
        val params: RequestTrackParams
)
