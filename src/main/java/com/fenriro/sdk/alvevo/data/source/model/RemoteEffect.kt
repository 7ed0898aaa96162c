/*
 * Moshi model for one remote effect mapping the JSON keys URL, Preview, ETag and type; only type
 * is nullable.
 */
package com.fenriro.sdk.alvevo.data.source.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteEffect(
    @Json(name = "URL") val url: String,
    @Json(name = "Preview") val preview: String,
    @Json(name = "ETag") val eTag: String,
    @Json(name = "type") val arType: String?
)
