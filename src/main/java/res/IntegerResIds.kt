package res

import app.R

// Integers reached through this holder: each member is the app.R field it names.
object IntegerResIds {
    const val interactionTextLimit = R.integer.interactionTextLimit
}
