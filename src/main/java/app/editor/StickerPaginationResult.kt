/*
 * Holds one page's offset and item count along with the overall total.
 */
package app.editor

data class StickerPaginationResult(
    val offset: Int,
    val totalCount: Int,
    val count: Int
)
