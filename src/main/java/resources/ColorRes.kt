package resources

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorRes {
    const val radioButtonChecked = R.color.radioButtonChecked
    const val radioButtonUnchecked = R.color.radioButtonUnchecked
    const val radioButtonContent = R.color.radioButtonContent
}
