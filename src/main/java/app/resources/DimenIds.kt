/*
 * Hands out theme attribute ids under the name DimenIds. Each value is an R.attr id, not a
 * dimension resource, so a caller resolves it through the current theme's resolveAttribute to get
 * what that theme sets.
 */
package app.resources

import app.R

// Theme attributes reached through this holder: each member is the app.R field it names.
object DimenIds {
    /**
     * A theme that does not set the attribute makes resolveAttribute return false.
     */
    const val confirmation_dialog_icon_size = R.attr.confirmation_dialog_icon_size
    const val editor_fx_reset_dialog_icon_size = R.attr.editor_fx_reset_dialog_icon_size
    const val editor_reset_one_video_dialog_icon_size = R.attr.editor_reset_one_video_dialog_icon_size
    const val editor_crop_dialog_icon_size = R.attr.editor_crop_dialog_icon_size
    const val gallery_import_error_icon_size = R.attr.gallery_import_error_icon_size
    const val export_interrupted_icon_size = R.attr.export_interrupted_icon_size
    const val loadingScreenDimAmount = R.attr.loadingScreenDimAmount
    const val titledImageViewStyle = R.attr.titledImageViewStyle
    const val titledImageViewSize = R.attr.titledImageViewSize
    const val titledImageViewDescriptionPosition = R.attr.titledImageViewDescriptionPosition
}
