package app.editor

import java.nio.ByteBuffer

/**
 * A picked sticker for the object editor: its preview file bytes and size, its title and the
 * address of its high-resolution version.
 */
data class StickerParams(
    val width: Int,
    val height: Int,
    val buffer: ByteBuffer,
    val title: String,
    val hiResUrl: String
)
