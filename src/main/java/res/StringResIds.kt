package res

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringResIds {
    const val interactionErrNoQuestion = R.string.interactionErrNoQuestion
    const val pollPositiveAnswerDefault = R.string.pollPositiveAnswerDefault
    const val pollNegativeAnswerDefault = R.string.pollNegativeAnswerDefault
}
