package res

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object Drawables {
    const val MIXED = R.drawable.mixed
    const val TOP_ALIGNED = R.drawable.top_aligned
    const val RIGHT_RECT = R.drawable.right_rect
    const val BOTTOM_RECT = R.drawable.bottom_rect
}
