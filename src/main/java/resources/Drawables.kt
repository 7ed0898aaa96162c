package resources

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object Drawables {
    const val watermark = R.drawable.watermark
    const val editTabIcon = R.drawable.edit_tab_icon
    const val cameraTabIcon = R.drawable.camera_tab_icon
    const val albumTabIcon = R.drawable.album_tab_icon
    const val allMediaTabIcon = R.drawable.all_media_tab_icon
    const val photoTabIcon = R.drawable.photo_tab_icon
    const val videoTabIcon = R.drawable.video_tab_icon
}
