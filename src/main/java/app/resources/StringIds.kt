package app.resources

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringIds {
    const val interaction_interest_err = R.string.interaction_interest_err
}
