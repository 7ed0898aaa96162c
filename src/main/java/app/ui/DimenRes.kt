package app.ui

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object DimenRes {
    const val toastTopMargin = R.dimen.toastTopMargin
    const val throbber_stroke_width = R.dimen.throbber_stroke_width
}
