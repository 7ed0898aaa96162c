package app.resources

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    const val k = R.dimen.k
    const val m = R.dimen.m
    const val titledImageViewDefaultSize = R.dimen.titledImageViewDefaultSize
    const val editorActionsIconMargin = R.dimen.editorActionsIconMargin
}
