package resources

import app.R

// Integers reached through this holder: each member is the app.R field it names.
object IntegerRes {
    const val textFieldMaxLength = R.integer.textFieldMaxLength
}
