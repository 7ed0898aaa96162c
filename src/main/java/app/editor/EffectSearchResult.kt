package app.editor

/**
 * One page of a sticker search, with where it lies among all results when the server tells.
 */
data class EffectSearchResult(
    val stickers: List<Sticker>,
    val pagination: StickerPaginationResult?
)
