package app.ui

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringIds {
    const val editor_search_paste = R.string.editor_search_paste
}
