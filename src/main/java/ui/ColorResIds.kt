package ui

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val accent = R.color.accent
}
