package app.ui

import app.R

// Arrays reached through this holder: each member is the app.R field it names.
object PipLayoutProvider {
    const val throbber_default_gradient_colors = R.array.throbber_default_gradient_colors
}
