/*
 * Each constant bundles the five resource ids a confirmation dialog needs (message, description,
 * icon, and positive and negative button labels) and exposes them through
 * ConfirmationDialogConfig, so a dialog can be built from the constant alone.
 */
package app.media2

import app.ui.R

/**
 * The constructor order decides which resource each argument fills, so swapping two arguments in
 * one constant swaps that dialog's texts.
 */
enum class DialogAction(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int
) : ConfirmationDialogConfig {
    REMOVE(
        R.string.remove_message,
        R.string.remove_description,
        R.drawable.remove_icon,
        R.string.remove_positive,
        R.string.remove_negative
    ),
    SAVE(
        R.string.save_message,
        R.string.save_description,
        R.drawable.save_icon,
        R.string.save_positive,
        R.string.save_negative
    ),
    UPDATE(
        R.string.update_message,
        R.string.update_description,
        R.drawable.update_icon,
        R.string.update_positive,
        R.string.update_negative
    ),
    RESTORE(
        R.string.restore_message,
        R.string.restore_description,
        R.drawable.restore_icon,
        R.string.restore_positive,
        R.string.restore_negative
    )
}
