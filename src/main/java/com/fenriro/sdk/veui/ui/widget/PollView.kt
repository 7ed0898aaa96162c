/*
 * Edits a two-answer poll inside a ConstraintLayout: a question field and positive and negative
 * answer fields, all looked up through findCachedView. The params property turns the three fields'
 * text into an InteractionParams.Poll and fills the fields back from one, while resetEditors and
 * unlockEditors act on all three fields together. On attach the view registers text watchers and
 * gives each answer field the shared background and a gradient text shader; on detach it removes
 * the watchers. The watchers, background and gradients are lazy, so they are first built at the
 * first attach, from the views found then.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import app.editor.ViewerRole
import app.effects.TextLimitWatcher
import app.interactions.OnFlagChangedListener
import interactive.restoreText
import res.ColorResIds
import res.Dimens
import res.EditorIds
import res.IntegerResIds
import res.StringResIds
import util.createBackground
import app.ui.util.enableEditText
import app.ui.util.resetEditText
import app.ui.util.rotateShader

class PollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttrs), InteractionOnVideoCallback {

    /**
     * Nothing in this class reads the role, so the poll behaves the same for every viewer.
     */
    override var userRole: ViewerRole = ViewerRole.AUTHOR

    /**
     * Built on first attach from the question field and the interactionTextLimit integer; NONE
     * mode skips locking, so the first access must come from a single thread.
     */
    private val questionWatcher: TextLimitWatcher by lazy(LazyThreadSafetyMode.NONE) {
        TextLimitWatcher(
            findCachedView(EditorIds.pollQuestionView) as AppCompatEditText,
            resources.getInteger(IntegerResIds.interactionTextLimit)
        )
    }

    /**
     * Each answer field gets its own watcher instance, so onDetachedFromWindow removes exactly the
     * one onAttachedToWindow added.
     */
    private val positiveWatcher: TextFieldWatcher by lazy(LazyThreadSafetyMode.NONE) {
        TextFieldWatcher(findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText)
    }

    private val negativeWatcher: TextFieldWatcher by lazy(LazyThreadSafetyMode.NONE) {
        TextFieldWatcher(findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText)
    }

    /**
     * One drawable instance is built from the positive field and then assigned to both answer
     * fields in onAttachedToWindow; the trailing 17 goes to createBackground as it stands.
     */
    private val answerBackground by lazy(LazyThreadSafetyMode.NONE) {
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).createBackground(
            ColorResIds.pollAnswerBackground,
            Dimens.pollAnswerCornerRadius,
            ColorResIds.pollAnswerStroke,
            Dimens.pollAnswerStrokeWidth,
            17
        )
    }

    private val positiveGradient by lazy(LazyThreadSafetyMode.NONE) {
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).apply {
            // Measures the field with EXACTLY specs from pollAnswerWidth and pollAnswerHeight, so
            // measuredWidth and measuredHeight are set even before the first layout pass; the
            // gradient below needs them.
            measure(
                View.MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(Dimens.pollAnswerWidth),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(Dimens.pollAnswerHeight),
                    View.MeasureSpec.EXACTLY
                )
            )
        }

        // Runs diagonally from the top-left corner to the measured bottom-right corner, with the
        // start colour at 0 and the end colour at 1; CLAMP extends the end colours past those
        // points. It is built once, so later size changes do not update it.
        LinearGradient(
            0F,
            0F,
            (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).measuredWidth.toFloat(),
            (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).measuredHeight.toFloat(),
            intArrayOf(
                ContextCompat.getColor(context, ColorResIds.pollPositiveGradientStart),
                ContextCompat.getColor(context, ColorResIds.pollPositiveGradientEnd)
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Same steps as positiveGradient, but measured on the negative field and using the negative
     * colour pair.
     */
    private val negativeGradient by lazy(LazyThreadSafetyMode.NONE) {
        (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).apply {
            measure(
                View.MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(Dimens.pollAnswerWidth),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    context.resources.getDimensionPixelSize(Dimens.pollAnswerHeight),
                    View.MeasureSpec.EXACTLY
                )
            )
        }

        LinearGradient(
            0F,
            0F,
            (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).measuredWidth.toFloat(),
            (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).measuredHeight.toFloat(),
            intArrayOf(
                ContextCompat.getColor(context, ColorResIds.pollNegativeGradientStart),
                ContextCompat.getColor(context, ColorResIds.pollNegativeGradientEnd)
            ),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    private fun setupViewWithParams(params: InteractionParams.Poll) {
        with(params) {
            // Empty values are skipped, so a field keeps what it already shows; for example
            // Poll(question = "", positiveAnswer = "Yes", negativeAnswer = "") changes only the
            // positive field.
            if (question.isNotEmpty()) {
                (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).setText(question)
            }
            if (positiveAnswer.isNotEmpty()) {
                (findCachedView(EditorIds.pollPositiveEditView) as EditText).apply {
                    // The answer fields get both setText and restoreText with the same value,
                    // unlike the question field, which only gets setText.
                    setText(positiveAnswer)
                    restoreText(positiveAnswer)
                }
            }
            if (negativeAnswer.isNotEmpty()) {
                (findCachedView(EditorIds.pollNegativeEditView) as EditText).apply {
                    setText(negativeAnswer)
                    restoreText(negativeAnswer)
                }
            }
        }
    }

    /**
     * Every call reports success; doOnFailure is never invoked here.
     */
    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        doOnSuccess()
    }

    override fun resetEditors() {
        // Before resetEditText runs on the three fields, an answer field whose text is null or
        // empty is filled with its default string; fields that already have text keep it.
        if ((findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).text.isNullOrEmpty()) {
            (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText)
                .setText(context.getString(StringResIds.pollPositiveAnswerDefault))
        }
        if ((findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).text.isNullOrEmpty()) {
            (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText)
                .setText(context.getString(StringResIds.pollNegativeAnswerDefault))
        }
        (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).resetEditText()
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).resetEditText()
        (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).resetEditText()
    }

    /**
     * Enables the same three fields that resetEditors works on.
     */
    override fun unlockEditors() {
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).enableEditText()
        (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).enableEditText()
        (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).enableEditText()
    }

    override var params: InteractionParams
        get() {
            // Each read builds a new Poll from the fields' current text, so it reflects edits made
            // since the last set.
            return InteractionParams.Poll(
                question = (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).text.toString(),
                positiveAnswer = (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).text.toString(),
                negativeAnswer = (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).text.toString()
            )
        }
        set(value) {
            // Values of any other InteractionParams type are ignored without error.
            if (value is InteractionParams.Poll) {
                setupViewWithParams(value)
            }
        }

    override fun setOnInteractionReadyListener(listener: OnFlagChangedListener) {
        // The poll does not report readiness
    }

    override fun onAttachedToWindow() {
        // super runs first; each watcher is then added once per attach, and the matching removals
        // on detach keep a re-attached view from stacking duplicate watchers.
        super.onAttachedToWindow()
        (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).addTextChangedListener(questionWatcher)
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).apply {
            addTextChangedListener(positiveWatcher)
            background = answerBackground
            // rotateShader(45f) is applied to the lazily built gradient, and the result becomes
            // the text paint's shader; this runs on every attach, while the gradient itself is
            // built only once.
            paint.shader = positiveGradient.rotateShader(45f)
        }
        (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).apply {
            addTextChangedListener(negativeWatcher)
            background = answerBackground
            paint.shader = negativeGradient.rotateShader(45f)
        }
    }

    override fun onDetachedFromWindow() {
        // Only the watchers are removed; the background and shader set on attach stay on the
        // fields.
        super.onDetachedFromWindow()
        (findCachedView(EditorIds.pollQuestionView) as AppCompatEditText).removeTextChangedListener(questionWatcher)
        (findCachedView(EditorIds.pollPositiveEditView) as AppCompatEditText).removeTextChangedListener(positiveWatcher)
        (findCachedView(EditorIds.pollNegativeEditView) as AppCompatEditText).removeTextChangedListener(negativeWatcher)
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {
        // Goes straight to the InteractionOnVideoCallback implementation and adds nothing.
        super.setAppearanceParams(params)
    }

    ///////////////////////////////////////////////////////////////////////////
    // CachedViews
    ///////////////////////////////////////////////////////////////////////////

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Checks the map first and falls back to findViewById, storing only non-null results; a
     * missing id is searched again on every call, and the callers' as casts throw if the view is
     * still missing.
     */
    fun findCachedView(@IdRes viewId: Int): View? =
        viewCache[viewId]
            ?: findViewById<View>(viewId)
                ?.also {
                    viewCache[viewId] = it
                }

    companion object
}
