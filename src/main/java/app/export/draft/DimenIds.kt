package app.export.draft

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object DimenIds {
    const val topInsetDimen = R.dimen.topInsetDimen
    const val bottomInsetDimen = R.dimen.bottomInsetDimen
}
