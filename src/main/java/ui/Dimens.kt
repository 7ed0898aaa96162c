package ui

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    const val playerPointerWidth = R.dimen.playerPointerWidth
    const val pointerWidth = R.dimen.pointerWidth
}
