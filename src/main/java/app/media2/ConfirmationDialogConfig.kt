package app.media2

/**
 * A confirmation dialog's string and icon resources under their own names. The alert shower reads
 * them through the [VideoConfig] members, as [DialogAction] gives them.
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
