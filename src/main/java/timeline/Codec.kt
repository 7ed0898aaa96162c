package timeline

import app.R

// Drawables reached through this holder (thumbnail placeholder, then its error placeholder):
// each member is the app.R field it names.
object Codec {
    const val thumbnailWidth = R.drawable.thumbnail_width
    const val thumbnailHeight = R.drawable.thumbnail_height
}
