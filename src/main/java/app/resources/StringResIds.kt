/*
 * Gives string ids of the clip tools and of the editor's reset, crop, import and
 * export-interrupted dialogs to code outside app.R. Each value is an int id, and concatenating one
 * into a String gives its digits, not its text. The text comes from Context.getString or an Int
 * overload such as TextView.setText(Int), which picks the current locale.
 */
package app.resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringResIds {
    /**
     * There is one label per clip tool, and DrawableResIds holds an icon with the same tool name
     * for each of the four.
     */
    const val clip_tool_rotate = R.string.clip_tool_rotate
    const val clip_tool_split = R.string.clip_tool_split
    const val clip_tool_trim = R.string.clip_tool_trim
    const val clip_tool_delete = R.string.clip_tool_delete
    const val reset_all_changes_take_back_dialog_title = R.string.reset_all_changes_take_back_dialog_title
    const val reset_all_changes_take_back_dialog_description = R.string.reset_all_changes_take_back_dialog_description
    /**
     * These are plain yes and no labels, kept apart from the dialog-specific button strings around
     * them.
     */
    const val action_yes = R.string.action_yes
    const val action_no = R.string.action_no
    const val reset_all_effects_dialog_title = R.string.reset_all_effects_dialog_title
    const val reset_all_effects_dialog_description = R.string.reset_all_effects_dialog_description
    const val reset_all_effects_dialog_primary_button = R.string.reset_all_effects_dialog_primary_button
    const val reset_all_effects_dialog_secondary_button = R.string.reset_all_effects_dialog_secondary_button
    const val reset_one_video_dialog_title = R.string.reset_one_video_dialog_title
    const val reset_one_video_dialog_description = R.string.reset_one_video_dialog_description
    const val reset_one_video_dialog_primary_button = R.string.reset_one_video_dialog_primary_button
    const val reset_one_video_dialog_secondary_button = R.string.reset_one_video_dialog_secondary_button
    /**
     * The crop dialog has a title, a description and a primary button here, but no secondary
     * button of its own; confirmation_dialog_secondary_button follows it.
     */
    const val editor_crop_dialog_title = R.string.editor_crop_dialog_title
    const val editor_crop_dialog_description = R.string.editor_crop_dialog_description
    const val editor_crop_dialog_primary_button = R.string.editor_crop_dialog_primary_button
    const val confirmation_dialog_secondary_button = R.string.confirmation_dialog_secondary_button
    const val gallery_import_error = R.string.gallery_import_error
    const val gallery_import_error_description = R.string.gallery_import_error_description
    const val confirmation_dialog_primary_button = R.string.confirmation_dialog_primary_button
    const val gallery_import_error_pick_other_button = R.string.gallery_import_error_pick_other_button
    const val export_interrupted_dialog_title = R.string.export_interrupted_dialog_title
    const val export_interrupted_dialog_description = R.string.export_interrupted_dialog_description
    const val export_interrupted_primary_button = R.string.export_interrupted_primary_button
    const val export_interrupted_secondary_button = R.string.export_interrupted_secondary_button
}
