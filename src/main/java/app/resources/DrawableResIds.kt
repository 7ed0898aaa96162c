package app.resources

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object DrawableResIds {
    const val rotate_item = R.drawable.rotate_item
    const val split_item = R.drawable.split_item
    const val trim_item = R.drawable.trim_item
    const val delete_item = R.drawable.delete_item
}
