/*
 * Same optional data and error shape as RequestTrackResponse; each field is null when absent.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class TrackStatusResponse(

        @Json(name = "data")
        val data: RequestTrackData?,

        @Json(name = "error")
        val error: Error?
)
