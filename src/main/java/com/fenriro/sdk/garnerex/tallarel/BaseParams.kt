/*
 * Base request parameters carrying tallarelApiKey, serialized to JSON under the key "pat".
 */
package com.fenriro.sdk.garnerex.tallarel

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class BaseParams(

    @field:Json(name = "pat")
        val tallarelApiKey: String
)
