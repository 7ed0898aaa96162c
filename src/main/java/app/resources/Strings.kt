package app.resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object Strings {
    const val F = R.string.F
    const val J = R.string.J
    const val I = R.string.I
}
