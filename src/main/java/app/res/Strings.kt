package app.res

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object Strings {
    const val stickers_api_key_missing = R.string.stickers_api_key_missing
    const val stickers_loading_error = R.string.stickers_loading_error
}
