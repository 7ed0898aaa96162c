package app.res

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object IconIds {
    const val pausedIcon = R.drawable.paused_icon
    const val playingIcon = R.drawable.playing_icon
    const val playingWithEffectIcon = R.drawable.playing_with_effect_icon
}
