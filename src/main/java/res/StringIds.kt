package res

import app.R

// Strings reached through this holder: each member is the app.R field it names.
object StringIds {
    const val waitDialogLoading = R.string.waitDialogLoading
    const val waitDialogSaving = R.string.waitDialogSaving
    const val quizEmptyAnswer = R.string.quizEmptyAnswer
    const val quizQuestionHint = R.string.quizQuestionHint
    const val errNoQuestion = R.string.errNoQuestion
    const val quizErrSmallCount = R.string.quizErrSmallCount
}
