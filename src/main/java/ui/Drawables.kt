package ui

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object Drawables {
    const val ic_trimmer_pointer = R.drawable.ic_trimmer_pointer
}
