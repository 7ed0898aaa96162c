package app.resources

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object DrawableRes {
    const val placeholder = R.drawable.placeholder
    const val b = R.drawable.b
    const val a = R.drawable.a
    const val draftPlaceholder = R.drawable.draft_placeholder
    const val loader = R.drawable.loader
    const val emptyIcon = R.drawable.empty_icon
}
