package app.res

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    const val stickers_recycler_view_margin = R.dimen.stickers_recycler_view_margin
    const val stickers_item_margin = R.dimen.stickers_item_margin
}
