package resources

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object IconRes {
    const val ICON_EMPTY = R.drawable.icon_empty
    const val ICON_ERROR = R.drawable.icon_error
}
