/*
 * Response holding an optional data payload and an optional error, both null when absent.
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class RequestTrackResponse(

        @Json(name = "data")
        val data: RequestTrackData?,

        @Json(name = "error")
        val error: Error?
)
