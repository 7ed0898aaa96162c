/*
 * Plain data shapes for one animated sticker as read from JSON, each property bound to an explicit
 * JSON key.
 */
package com.fenriro.sdk.veui.data.stickers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class StickerGifDTO(
    @Json(name = "id") val id: String,
    @Json(name = "images") val images: Images,
    @Json(name = "title") val title: String
) {
    /**
     * The preview rendition comes from the "fixed_height_small" key, and either rendition may be
     * absent.
     */
    @JsonClass(generateAdapter = true)
    internal data class Images(
        @Json(name = "fixed_height_small") val preview: GifData?,
        @Json(name = "original") val original: GifData?,
    )
    @JsonClass(generateAdapter = true)
    internal data class GifData(
        @Json(name = "url") val url: String?
    )
}
