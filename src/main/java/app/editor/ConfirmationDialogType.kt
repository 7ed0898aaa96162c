/*
 * Lists the editor's confirmation dialogs. Through ConfirmationDialogConfig, each constant
 * supplies the resource ids for a title, a description, a dimension for the icon slot, and the
 * positive and negative button labels. Callers pick a constant and pass it wherever a
 * ConfirmationDialogConfig is accepted.
 */
package app.editor

import app.media2.ConfirmationDialogConfig
import app.resources.DimenIds
import app.resources.StringResIds

/**
 * All five parameters are plain Int ids passed by position, so a constant with two ids swapped
 * still compiles. Keep the order message, description, icon, positive, negative.
 */
enum class ConfirmationDialogType(
    override val messageResId: Int,
    override val descriptionResId: Int,
    override val iconResId: Int,
    override val positiveTextResId: Int,
    override val negativeTextResId: Int
) : ConfirmationDialogConfig {
    /**
     * Only RESET_ALL uses the shared yes and no labels for its buttons.
     */
    RESET_ALL(
        StringResIds.reset_all_changes_take_back_dialog_title,
        StringResIds.reset_all_changes_take_back_dialog_description,
        DimenIds.confirmation_dialog_icon_size,
        StringResIds.action_yes,
        StringResIds.action_no,
    ),
    RESET_EFFECTS(
        StringResIds.reset_all_effects_dialog_title,
        StringResIds.reset_all_effects_dialog_description,
        DimenIds.editor_fx_reset_dialog_icon_size,
        StringResIds.reset_all_effects_dialog_primary_button,
        StringResIds.reset_all_effects_dialog_secondary_button,
    ),
    RESET_SINGLE_VIDEO(
        StringResIds.reset_one_video_dialog_title,
        StringResIds.reset_one_video_dialog_description,
        DimenIds.editor_reset_one_video_dialog_icon_size,
        StringResIds.reset_one_video_dialog_primary_button,
        StringResIds.reset_one_video_dialog_secondary_button,
    ),
    ADJUST_CLIPS(
        StringResIds.editor_crop_dialog_title,
        StringResIds.editor_crop_dialog_description,
        DimenIds.editor_crop_dialog_icon_size,
        StringResIds.editor_crop_dialog_primary_button,
        StringResIds.confirmation_dialog_secondary_button,
    ),
    /**
     * The pick-other label sits in the negative slot, beside the shared primary label.
     */
    IMPORT_FAILED(
        StringResIds.gallery_import_error,
        StringResIds.gallery_import_error_description,
        DimenIds.gallery_import_error_icon_size,
        StringResIds.confirmation_dialog_primary_button,
        StringResIds.gallery_import_error_pick_other_button,
    ),
    EXPORT_INTERRUPTED(
        StringResIds.export_interrupted_dialog_title,
        StringResIds.export_interrupted_dialog_description,
        DimenIds.export_interrupted_icon_size,
        StringResIds.export_interrupted_primary_button,
        StringResIds.export_interrupted_secondary_button,
    ),
}
