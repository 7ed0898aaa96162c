/*
 * Edits a quiz interaction: a question text field above a RecyclerView of answers backed by
 * AnswerListAdapter, with an optional hint popup. Setting params fills the adapter, binds the list
 * and fills the question; reading params returns the question text, the filled answers and the
 * last applied appearance. Question edits and adapter callbacks all go through updateSubmitState,
 * which tells the listener whether the quiz can be submitted. When no answers are given, default
 * placeholder answers are created, and the add animation of a placeholder row opens the popup
 * once; the popup closes after a delay or when the view detaches. validate checks the question and
 * the answer count, then removes placeholders before reporting success.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import app.editor.ViewerRole
import app.effects.DurationProvider
import app.effects.TextLimitWatcher
import app.extensions.animateAlpha
import app.extensions.layoutInflater
import app.extensions.playTogether
import app.extensions.translateYBy
import app.interactions.AnswerListAdapter
import app.interactions.OnFlagChangedListener
import app.interactions.QuizParams
import app.interactions.toQuizData
import res.Dimens
import res.EditorIds
import res.IntegerResources
import res.LayoutIds
import res.StringArrays
import res.StringIds
import res.StyleIds
import app.ui.util.enableEditText
import app.ui.util.resetEditText
import app.ui.util.scaleAnimator
import java.util.concurrent.atomic.AtomicLong

/**
 * Doubles as the InteractionOnVideoCallback for this interaction, so its role, validation, reset
 * and focus hooks are driven from outside.
 */
class QuizView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    /**
     * Read only by updateFocus; roles other than AUTHOR and WATCHER leave the question field as it
     * is.
     */
    override var userRole: ViewerRole = ViewerRole.AUTHOR

    /**
     * Stays null until applyAppearance runs, and the params getter returns it unchanged.
     */
    private var appearanceParams: InteractionOnVideoAppearanceParams? = null
    /**
     * Cleared on detach; while null, updateSubmitState reports nothing.
     */
    private var interactionListener: OnFlagChangedListener? = null
    /**
     * Seeded once, on first access, from the last id in the adapter's list, or -1. Through
     * createDefaultAnswers the list is still empty, so the ids become 0, 1, 2 and so on. With
     * given answers whose last id is 7, the first new placeholder gets 8.
     */
    private val quizIdProvider: DurationProvider by lazy(LazyThreadSafetyMode.NONE) {
        QuizIdGenerator(quizAdapter.currentList.lastOrNull()?.id ?: -1L)
    }
    /**
     * The first callback adds an empty placeholder row while none exists and the count is below
     * the maximum, the second closes the hint popup, and the third only refreshes the submit flag.
     */
    private val quizAdapter: AnswerListAdapter by lazy(LazyThreadSafetyMode.NONE) {
        AnswerListAdapter(
            resources.getInteger(IntegerResources.maxAnswers),
            {
                // Adds an empty placeholder answer while there is room for one
                if (quizAdapter.noPlaceholders() && quizAdapter.itemCount < resources.getInteger(IntegerResources.maxAnswers)) {
                    // Each placeholder takes a fresh id, so it never repeats an existing answer
                    // id.
                    quizAdapter.addAnswer(QuizParams(quizIdProvider.durationMs, context.getString(StringIds.quizEmptyAnswer), isPlaceholder = true))
                }
                updateSubmitState()
            },
            { popup.dismiss() },
            ::updateSubmitState
        )
    }
    /**
     * Keeps the question within the maximum line count through the parent watcher and then
     * refreshes the submit flag on every edit. It is added on attach and removed on detach.
     */
    private val limitedTextWatcher by lazy(LazyThreadSafetyMode.NONE) {
        object : TextLimitWatcher(findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView), context.resources.getInteger(IntegerResources.maxLines)) {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(text, start, before, count)
                updateSubmitState()
            }
        }
    }
    /**
     * Sum of the popup's vertical offset and padding, added to the y offset in showAnswersPopup.
     */
    private val additionalVerticalOffset by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(Dimens.quizPopupVerticalOffset) + resources.getDimensionPixelSize(Dimens.quizPopupVerticalPadding)
    }
    /**
     * For example, with an offset of 16 px and an inset of 4 px this gives (16 - 4) * 2 = 24 px.
     */
    private val additionalHorizontalOffset by lazy(LazyThreadSafetyMode.NONE) {
        (resources.getDimensionPixelSize(Dimens.quizPopupHorizontalOffset) - resources.getDimensionPixelSize(Dimens.quizPopupHorizontalInset)) * 2
    }
    /**
     * Built once on first use. The content is measured at the fixed width with an unspecified
     * height, so measuredHeight is ready for positioning before the popup is ever shown.
     */
    private val popup by lazy(LazyThreadSafetyMode.NONE) {
        PopupWindow(context).apply {
            contentView = context.layoutInflater.inflate(LayoutIds.quizAnswerPopup, null, false)
            width = resources.getDimensionPixelSize(Dimens.quizPopupWidth)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            animationStyle = StyleIds.popupAnimation
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Set only when default answers are created and cleared when the popup opens, so each such
     * setup shows the popup at most once.
     */
    private var popupPending = false

    /**
     * Kept as a single instance so onDetachedFromWindow can remove exactly this pending callback.
     */
    private val dismissPopupRunnable = Runnable {
        dismissPopupTask()
    }

    /**
     * A solid background repeats one color, so the two-stop gradient draws flat. mutate() keeps
     * the color change from reaching other drawables that share the same state.
     */
    private fun applyAppearance(appearanceParams: InteractionOnVideoAppearanceParams) {
        val (startColor, endColor) = when (val background = appearanceParams.bgType) {
            is Background.Gradient -> {
                background.startColorResId to background.endColorResId
            }

            is Background.Solid -> {
                background.colorResId to background.colorResId
            }
        }

        val questionEditText = findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView)

        (questionEditText.background.mutate() as GradientDrawable).colors = intArrayOf(
            ContextCompat.getColor(context, startColor),
            ContextCompat.getColor(context, endColor)
        )
        questionEditText.setTextColor(ContextCompat.getColor(context, appearanceParams.textColor))
        questionEditText.setHintTextColor(ContextCompat.getColor(context, appearanceParams.hintTextColor))
        this.appearanceParams = appearanceParams
    }

    private fun dismissPopupTask() {
        popup.dismiss()
    }

    private fun focusQuestionInput() {
        findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).enableEditText()
    }

    private fun disableQuestionInput() {
        findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).isEnabled = false
    }

    /**
     * Reports true only when the adapter has at least two filled answers and the question is not
     * empty.
     */
    private fun updateSubmitState() {
        interactionListener?.onFlagChanged(
            !quizAdapter.hasFewerThanTwoFilled() &&
                    !findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).text.isNullOrEmpty()
        )
    }

    private fun setupViewWithParams(params: InteractionParams.Quiz) {
        params.appearanceParams?.let { appearanceParams ->
            applyAppearance(appearanceParams)
        }
        // No stored answers means a new quiz: defaults are created and the hint popup is armed.
        val answers = if (params.answers.isEmpty()) {
            popupPending = true
            createDefaultAnswers()
        } else {
            params.answers.map { answer ->
                QuizParams(answer.id, answer.text, answer.isSelected)
            }
        }
        // Submitted before the RecyclerView gets the adapter, so the first layout already shows
        // these rows.
        quizAdapter.submitList(answers)

        findViewById<RecyclerView>(EditorIds.answersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            overScrollMode = View.OVER_SCROLL_NEVER
            adapter = quizAdapter
            itemAnimator = QuizItemAnimator()
            // Holders of view type 0 are never pooled for reuse.
            recycledViewPool.setMaxRecycledViews(0, 0)
        }

        // An empty question leaves the field blank with a hint. Setting text here runs the text
        // watcher if it is attached.
        if (params.question.isEmpty()) {
            findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).hint = context.getString(StringIds.quizQuestionHint)
        } else {
            findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).setText(params.question)
        }

        // Sends an initial flag so the listener matches the loaded content without waiting for an
        // edit.
        updateSubmitState()
    }

    private fun createDefaultAnswers(): List<QuizParams> {
        val defaultOptionTexts = resources.getStringArray(StringArrays.quizDefaultAnswers)
        // Each string in the resource array becomes a placeholder with its own id.
        return defaultOptionTexts.map { text ->
            QuizParams(quizIdProvider.durationMs, text, isPlaceholder = true)
        }
    }

    /**
     * Expects the list to have at least one laid-out child. A drop-down opens below its anchor, so
     * subtracting the row height and the popup height lifts it above the first row. For example,
     * with a row of 100 px, a popup of 60 px and an offset of 20 px, y becomes -140.
     */
    private fun showAnswersPopup() {
        popupPending = false

        popup.showAsDropDown(
            findViewById<RecyclerView>(EditorIds.answersRecyclerView)[0],
            additionalHorizontalOffset,
            -(findViewById<RecyclerView>(EditorIds.answersRecyclerView)[0].height + popup.contentView.measuredHeight) + additionalVerticalOffset
        )
        // Closes the popup after five seconds unless it is closed earlier.
        handler.postDelayed(dismissPopupRunnable, POPUP_DELAY)
    }

    /**
     * An inner class so it can read popupPending and open the popup of the outer view.
     */
    inner class QuizItemAnimator : DefaultItemAnimator() {

        /**
         * Starts each added row raised by the offset and fully transparent, then slides it down
         * and fades it in over 250 ms. dispatchAddFinished at the end is what leads to
         * onAddFinished.
         */
        override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
            val offset = holder.itemView.resources.getDimension(Dimens.quizAnswerAddTranslation)
            with(holder.itemView) {
                alpha = 0f
                translationY = -offset
            }
            arrayOf(
                    holder.itemView.translateYBy(offset),
                    holder.itemView.animateAlpha(1f),
                ).playTogether(
                250L,
                onAnimationEnd = {
                    dispatchAddFinished(holder)
                },
            )
            return false
        }

        override fun onAddFinished(item: RecyclerView.ViewHolder) {
            // View type 2 is the placeholder answer
            if (item.itemViewType == 2 && popupPending) {
                showAnswersPopup()
            }
        }
    }

    /**
     * Checks run in order: question, then answer count, then placeholders. Only the placeholder
     * case delays success.
     */
    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        val editText = findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView)
        if (editText.text.isNullOrEmpty()) {
            doOnFailure(context.getString(StringIds.errNoQuestion))
        } else if (quizAdapter.hasFewerThanTwoFilled()) {
            doOnFailure(context.getString(StringIds.quizErrSmallCount))
        } else if (quizAdapter.hasPlaceholder()) {
            // Clears the animator so rows that are removed drop out without the add or remove
            // animation.
            findViewById<RecyclerView>(EditorIds.answersRecyclerView).itemAnimator = null
            // The success callback runs once the stripped list has been committed, so params then
            // reflect the final answers.
            quizAdapter.submitList(quizAdapter.filledAnswers) {
                postSuccessCallback(doOnSuccess)
            }
        } else {
            doOnSuccess.invoke()
        }
    }

    private fun postSuccessCallback(doOnSuccess: () -> Unit) {
        // Posting defers the callback to a later pass of the view's message queue, after the
        // commit callback returns.
        post {
            doOnSuccess.invoke()
        }
    }

    override fun reset() {
        val questionEditText = findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView)
        questionEditText.resetEditText()
        val answerListView = findViewById<RecyclerView>(EditorIds.answersRecyclerView)
        // Resets only the answer holders that are currently attached to the list.
        quizAdapter.resetVisibleHolders(answerListView)
    }

    override fun updateFocus() {
        when (userRole) {
            ViewerRole.AUTHOR -> {
                focusQuestionInput()
            }

            ViewerRole.WATCHER -> {
                disableQuestionInput()
            }

            else -> {
                // Do nothing here.
            }
        }
    }

    /**
     * The getter exports only filled answers, and the setter ignores anything that is not a Quiz.
     */
    override var params: InteractionParams
        get() = InteractionParams.Quiz(
            findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).text.toString(),
            answers = quizAdapter.filledAnswers.map { it.toQuizData() },
            appearance = appearanceParams
        )
        set(value) {
            if (value is InteractionParams.Quiz) {
                setupViewWithParams(value)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val questionEditText = findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView)
        // Paired with the removal in onDetachedFromWindow, so repeated attaches do not stack
        // watchers.
        questionEditText.addTextChangedListener(limitedTextWatcher)
    }

    override fun onDetachedFromWindow() {
        // Drops the pending auto-dismiss and closes the popup while the handler is still
        // available.
        handler.removeCallbacks(dismissPopupRunnable)
        popup.dismiss()
        findViewById<AppCompatEditText>(EditorIds.quizQuestionEditView).removeTextChangedListener(limitedTextWatcher)
        super.onDetachedFromWindow()
        interactionListener = null
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {
        // Stops any running view animation before the scale sequence starts.
        clearAnimation()
        // Apply the new appearance between two scale animations
        arrayOf(this@QuizView.scaleAnimator(0.9f)).playTogether(
            UI_ANIMATION_DELAY_MS,
            {},
            {
                // The appearance changes while the view is scaled to 0.9, then the view scales
                // back to 1 over another 150 ms.
                applyAppearance(params)
                arrayOf(this@QuizView.scaleAnimator(1f)).playTogether(
                    UI_ANIMATION_DELAY_MS,
                    { },
                    {},
                    0L,
                    {}
                )
            },
            0L,
            {}
        )
    }

    override fun setOnInteractionReadyListener(listener: OnFlagChangedListener) {
        interactionListener = listener
    }

    /**
     * incrementAndGet adds one before returning, so the first id is initialValue + 1.
     */
    private class QuizIdGenerator(initialValue: Long) : DurationProvider {
        private val counter = AtomicLong(initialValue)
        override val durationMs: Long
            get() = counter.incrementAndGet()
    }

    companion object {
        /**
         * Milliseconds before the hint popup closes itself.
         */
        private const val POPUP_DELAY = 5_000L
        private const val UI_ANIMATION_DELAY_MS = 150L
    }
}
