package app.editor

/**
 * A sticker from the sticker search: its preview picture [url], the full picture [originalUrl]
 * laid on the video, and its title.
 */
data class Sticker(
    val id: String,
    val url: String,
    val originalUrl: String,
    val title: String
)
