package app.export.draft

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object ThumbResources {
    const val emptyThumbRes = R.drawable.empty_thumb_res
}
