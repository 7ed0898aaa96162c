package app.ui

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object DrawableIds {
    const val defaultEffectOverlay = R.drawable.default_effect_overlay
}
