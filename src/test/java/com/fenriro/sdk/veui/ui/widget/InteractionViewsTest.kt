/*
 * Inflates each interaction layout into a plain activity and checks it through the callback's
 * validate, which reports either success or an error message; outcome turns that into a string.
 * The poll test checks that empty answers are filled with defaults, and the quiz test checks the
 * error order. The interest test checks readiness, query forwarding and how the hint follows the
 * text.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.R
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.QuizData
import androidx.appcompat.widget.AppCompatEditText
import app.interactions.OnQueryListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import res.StringIds
import res.StringResIds

@RunWith(RobolectricTestRunner::class)
class InteractionViewsTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * With a null parent, the layout root's layout_ attributes are not applied; a layout that does
     * not match the caller's declared type fails with a cast error at the call.
     */
    private fun <T : View> show(layout: Int): T {
        @Suppress("UNCHECKED_CAST")
        val view = LayoutInflater.from(activity).inflate(layout, null) as T
        activity.setContentView(view)
        ShadowLooper.idleMainLooper()
        return view
    }

    /**
     * result starts as "none", so a validate that calls neither branch shows up as such; the idle
     * runs callbacks that were posted rather than called directly.
     */
    private fun InteractionOnVideoCallback.outcome(): String {
        var result = "none"
        validate({ result = "ok" }, { result = it })
        ShadowLooper.idleMainLooper()
        return result
    }

    @Test
    fun pollIsCreatedWithDefaultAnswersForEmptyOnes() {
        val poll: PollView = show(R.layout.vep_interaction_poll)
        poll.params = InteractionParams.Poll(question = "Pizza tonight?")
        poll.resetEditors()

        // Validation succeeds and also writes the default answer strings into params in place of
        // the empty ones.
        assertEquals("ok", poll.outcome())
        assertEquals(
            InteractionParams.Poll(
                "Pizza tonight?",
                activity.getString(StringResIds.pollPositiveAnswerDefault),
                activity.getString(StringResIds.pollNegativeAnswerDefault)
            ),
            poll.params
        )
    }

    @Test
    fun quizWithQuestionAndTwoAnswersIsCreated() {
        val quiz: QuizView = show(R.layout.vep_interaction_quiz)
        // Two answers, only the first marked true.
        val answers = listOf(QuizData(1, "Paris", true), QuizData(2, "Rome", false))
        quiz.params = InteractionParams.Quiz("Capital of France?", answers)

        assertEquals("ok", quiz.outcome())
        assertEquals(InteractionParams.Quiz("Capital of France?", answers), quiz.params)
    }

    @Test
    fun quizNeedsAQuestionAndTwoFilledAnswers() {
        val quiz: QuizView = show(R.layout.vep_interaction_quiz)
        quiz.params = InteractionParams.Quiz()
        // With nothing filled in, the missing question is reported first.
        assertEquals(activity.getString(StringIds.errNoQuestion), quiz.outcome())

        quiz.params = InteractionParams.Quiz("Capital of France?")
        // The default answers are placeholders, which do not count as filled.
        assertEquals(activity.getString(StringIds.quizErrSmallCount), quiz.outcome())
    }

    @Test
    fun interestIsReadyOnlyWithTextAndForwardsEachQuery() {
        val interest: InterestView = show(R.layout.vep_interaction_interest)
        val ready = mutableListOf<Boolean>()
        val queries = mutableListOf<String>()
        interest.setOnInteractionReadyListener { ready += it }
        interest.setQueryListener(object : OnQueryListener {
            override fun onQuery(query: String) { queries += query }
        })
        val field = interest.findViewById<AppCompatEditText>(R.id.interestEditView)
        // An empty field fails validation with the interest error message.
        assertEquals(activity.getString(app.resources.StringIds.interaction_interest_err), interest.outcome())

        field.setText("cats")
        assertEquals("ok", interest.outcome())
        // The hint is cleared while the field has text.
        assertEquals("", field.hint.toString())
        field.setText("")

        // Every text change is forwarded, including the clearing to "", and readiness flips true,
        // then false.
        assertEquals(listOf("cats", ""), queries)
        assertEquals(listOf(true, false), ready)
        // Emptying the field brings the hint back.
        assertEquals(activity.getString(R.string.interestHint), field.hint.toString())
    }
}
