package timeline

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object ItemRes {
    const val c = R.dimen.c
    const val itemWidth = R.dimen.itemWidth
}
