package app.res

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val interestIconTint = R.color.interestIconTint
}
