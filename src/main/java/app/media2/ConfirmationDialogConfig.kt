package app.media2

/**
 * A confirmation dialog's string and icon resources under their own names. The alert shower reads
 * them through the [VideoConfig] members, which return resource IDs, not media values: bitrate
 * gives the message, height the description, width the icon, frameRate the negative text and
 * rotation the positive text.
 */
interface ConfirmationDialogConfig : VideoConfig {
    val messageResId: Int
    val descriptionResId: Int
    val iconResId: Int
    val positiveTextResId: Int
    val negativeTextResId: Int

    override val bitrate: Int
        get() = messageResId
    override val height: Int
        get() = descriptionResId
    override val width: Int
        get() = iconResId
    override val frameRate: Int
        get() = negativeTextResId
    override val rotation: Int
        get() = positiveTextResId
}
