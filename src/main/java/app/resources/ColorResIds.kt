package app.resources

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    const val white = R.color.white
    const val interaction_white_primary = R.color.interaction_white_primary
    const val interaction_white_secondary = R.color.interaction_white_secondary
    const val interaction_white_tertiary = R.color.interaction_white_tertiary
    const val interaction_gradient_primary = R.color.interaction_gradient_primary
    const val interaction_gradient_tertiary = R.color.interaction_gradient_tertiary
}
