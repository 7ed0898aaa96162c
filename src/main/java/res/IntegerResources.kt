package res

import app.R

// Integers reached through this holder: each member is the app.R field it names.
object IntegerResources {
    const val maxAnswers = R.integer.maxAnswers
    const val maxLines = R.integer.maxLines
}
