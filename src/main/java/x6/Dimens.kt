package x6

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    const val soundWaveBlockWidth = R.dimen.soundWaveBlockWidth
    const val soundWaveTextSize = R.dimen.soundWaveTextSize
}
