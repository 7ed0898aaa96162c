package x6

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val soundWaveBlockColor = R.color.soundWaveBlockColor
    const val soundWaveTextColor = R.color.soundWaveTextColor
}
