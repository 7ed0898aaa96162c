package res

import app.R

// String arrays reached through this holder: each member is the app.R field it names.
object StringArrays {
    const val quizDefaultAnswers = R.array.quizDefaultAnswers
}
