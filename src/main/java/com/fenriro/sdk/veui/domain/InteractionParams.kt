/*
 * Models each kind of on-video interaction as a parcelable subclass that hands a fixed PollType to
 * the sealed base, so callers can branch on type. Only Question and Quiz forward an appearance to
 * the base; Interest and Poll leave it null.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import app.editor.PollType
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import kotlinx.parcelize.Parcelize

/**
 * Being sealed, a when over the subclasses is exhaustive without an else branch.
 */
sealed class InteractionParams(
	val type: PollType,
	val appearanceParams: InteractionOnVideoAppearanceParams? = null
) : Parcelable {

	@Parcelize
	data class Interest(
		val interestData: InterestData
	): InteractionParams(PollType.INTEREST)

	@Parcelize
	data class Question(
		val question: String = "",
		val appearance: InteractionOnVideoAppearanceParams? = null
		): InteractionParams(PollType.QUESTION, appearance)

	@Parcelize
	data class Poll(
		val question: String = "",
		val positiveAnswer: String = "",
		val negativeAnswer: String = ""
		): InteractionParams(PollType.POLL)

	@Parcelize
	data class Quiz(
		val question: String = "",
		val answers: List<QuizData> = emptyList(),
		val appearance: InteractionOnVideoAppearanceParams? = null
		): InteractionParams(PollType.QUIZ, appearance)
}
