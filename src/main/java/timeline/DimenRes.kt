package timeline

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object DimenRes {
    const val blurMaskSize = R.dimen.blurMaskSize
    const val blurSquareSize = R.dimen.blurSquareSize
}
