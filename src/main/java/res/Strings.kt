package res

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object Strings {
    const val MIXED = R.string.MIXED
    const val TOP_ALIGNED = R.string.TOP_ALIGNED
    const val RIGHT_RECT = R.string.RIGHT_RECT
    const val BOTTOM_RECT = R.string.BOTTOM_RECT
}
