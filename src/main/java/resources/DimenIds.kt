package resources

import app.R

// Theme attributes reached through this holder: each member is the app.R field it names.
object DimenIds {
    const val questionStyle = R.attr.questionStyle
    const val quizStyle = R.attr.quizStyle
    const val interestStyle = R.attr.interestStyle
    const val pollStyle = R.attr.pollStyle
}
