/*
 * Converts an answer row to QuizData, keeping its id, text and selection but dropping the
 * placeholder flag.
 */
package app.interactions

import com.fenriro.sdk.veui.domain.QuizData

fun QuizParams.toQuizData() = QuizData(id, text, isSelected)
