package app.core

import app.R
import app.media2.VideoConfig

/**
 * Confirmation dialogs of the camera screen, in the shape AlertShower takes (see DialogAction):
 * bitrate is the message, height the description, width the icon, frameRate the negative text
 * and rotation the positive text.
 */
enum class Dialog(
    override val bitrate: Int,
    override val height: Int,
    override val width: Int,
    override val frameRate: Int,
    override val rotation: Int
) : VideoConfig {
    DELETE_LAST_VIDEO(
        R.string.delete_last_video_message,
        R.string.delete_last_video_description,
        R.drawable.remove_icon,
        R.string.remove_negative,
        R.string.remove_positive
    )
}
