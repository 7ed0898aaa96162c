package resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object MessageRes {
    const val CATEGORIES_NOT_FOUND = R.string.CATEGORIES_NOT_FOUND
    const val CLIENT_ERROR = R.string.CLIENT_ERROR
    const val EMPTY = R.string.EMPTY
    const val EXPIRED = R.string.EXPIRED
    const val NOT_ACTIVE = R.string.NOT_ACTIVE
    const val NO_ACCESS = R.string.NO_ACCESS
    const val SERVER_ERROR = R.string.SERVER_ERROR
    const val TRACKS_NOT_FOUND = R.string.TRACKS_NOT_FOUND
    const val UNKNOWN_ERROR = R.string.UNKNOWN_ERROR
    const val WRONG_API = R.string.WRONG_API
    const val WRONG_KEY = R.string.WRONG_KEY
}
