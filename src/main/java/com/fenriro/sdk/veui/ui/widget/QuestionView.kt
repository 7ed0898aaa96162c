/*
 * Edits a single-question interaction in a LinearLayout, where the viewer role decides which field
 * is active: AUTHOR works on the question field and WATCHER on the answer field. A text watcher on
 * the active field applies the interaction text limit and tells the registered listener whether
 * the field has text. Appearance params recolour the layout background and both fields, and are
 * stored so that params reads and later setups reuse them. The listener is dropped on detach and
 * must be set again after re-attaching.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.ui.interaction.Background
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams
import app.editor.ViewerRole
import app.effects.TextLimitWatcher
import app.extensions.playTogether
import app.interactions.OnFlagChangedListener
import res.EditorIds
import res.IntegerResIds
import res.StringResIds
import app.ui.util.enableEditText
import app.ui.util.resetEditText
import app.ui.util.scaleAnimator

class QuestionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : LinearLayout(context, attrs, defStyleAttrs), InteractionOnVideoCallback {

    /**
     * Set by setOnInteractionReadyListener and cleared on detach; while it is null, notifyHasText
     * does nothing.
     */
    private var listener: OnFlagChangedListener? = null

    /**
     * Null until applyAppearance runs; until then params reports a null appearance.
     */
    private var appearanceParams: InteractionOnVideoAppearanceParams? = null

    override var userRole: ViewerRole = ViewerRole.AUTHOR

    /**
     * Bound on first access, which is the first attach, to the field that userRole selects at that
     * moment. After the base class handles a change, the listener learns whether the text is now
     * non-empty.
     */
    private val limitedTextWatcher by lazy {
        object : TextLimitWatcher(
            getEditableView(),
            context.resources.getInteger(IntegerResIds.interactionTextLimit)
        ) {
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(charSequence, start, before, count)
                notifyHasText(!charSequence.isNullOrEmpty())
            }
        }
    }

    /**
     * Reads userRole on every call, so attach, detach, validate and reset act on the same field
     * only while the role stays unchanged.
     */
    private fun getEditableView() =
        when (userRole) {
            ViewerRole.AUTHOR -> findCachedView(EditorIds.questionEditView) as EditText
            ViewerRole.WATCHER -> findCachedView(EditorIds.answerEditView) as EditText
        }

    private fun applyAppearance(params: InteractionOnVideoAppearanceParams) {
        // A Solid background yields its colour twice, so setColors gets two equal colours and
        // draws a flat fill. mutate keeps the change from reaching other drawables that share this
        // background's state, and the cast requires the layout background to be a
        // GradientDrawable.
        val (startColor, endColor) = when (val background = params.bgType) {
            is Background.Gradient -> background.startColorResId to background.endColorResId
            is Background.Solid -> background.colorResId to background.colorResId
        }

        (background.mutate() as GradientDrawable).setColors(
            intArrayOf(
                ContextCompat.getColor(context, startColor),
                ContextCompat.getColor(context, endColor)
            )
        )

        (findCachedView(EditorIds.questionEditView) as EditText).apply {
            setTextColor(ContextCompat.getColor(this@QuestionView.context, params.textColor))
            setHintTextColor(ContextCompat.getColor(this@QuestionView.context, params.hintTextColor))
        }

        (findCachedView(EditorIds.answerEditView) as EditText).apply {
            (background.mutate() as GradientDrawable)
                .setColor(ContextCompat.getColor(this@QuestionView.context, params.answerBgColor))
            // Inside this apply, background is the answer field's own drawable, recoloured with
            // answerBgColor; the answer field takes the hint colour, but its text colour is not
            // set here.
            setHintTextColor(ContextCompat.getColor(this@QuestionView.context, params.hintTextColor))
        }

        // Stored after the colours are applied, so params reads and setupViewWithParams reuse it.
        appearanceParams = params
    }

    private fun notifyHasText(hasText: Boolean) {
        listener?.onFlagChanged(hasText)
    }

    private fun setupViewWithParams(params: InteractionParams.Question) {
        with(params) {
            (findCachedView(EditorIds.questionEditView) as EditText).setText(question)
            // Unlike the poll, the question is set even when empty, and the listener hears at once
            // whether it is non-empty; any stored appearance is then applied again.
            notifyHasText(question.isNotEmpty())
            appearanceParams?.also { applyAppearance(it) }
        }
    }

    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        // Checks the active field for the role, so a watcher is validated on the answer and an
        // author on the question; empty text fails with the interactionErrNoQuestion string.
        if (getEditableView().text.isNullOrEmpty()) {
            doOnFailure(context.getString(StringResIds.interactionErrNoQuestion))
        } else {
            doOnSuccess()
        }
    }

    override fun resetEditors() {
        getEditableView().resetEditText()
    }

    override fun unlockEditors() {
        getEditableView().enableEditText()
    }

    override var params: InteractionParams
        get() {
            // Always reads the question field, whatever the role, and carries appearanceParams,
            // which is null if no appearance has been applied yet.
            return InteractionParams.Question(
                (findCachedView(EditorIds.questionEditView) as EditText).text.toString(),
                appearanceParams
            )
        }
        set(value) {
            // Values of any other InteractionParams type are ignored.
            if (value is InteractionParams.Question) {
                setupViewWithParams(value)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        getEditableView()
            .addTextChangedListener(limitedTextWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        getEditableView()
            .removeTextChangedListener(limitedTextWatcher)

        // The view animation is cleared and the listener dropped, so nothing is reported to it
        // after detach.
        clearAnimation()
        listener = null
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {
        clearAnimation()
        // The view is scaled to 0.9f over 150L; the new colours are applied only in the second
        // callback of that run, which then scales the view back to 1F over another 150L.
        arrayOf(this@QuestionView.scaleAnimator(0.9f))
            .playTogether(
                150L,
                {},
                {
                    applyAppearance(params)
                    arrayOf(this@QuestionView.scaleAnimator(1F)).playTogether(
                        150L,
                        {},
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
        // Replaces any earlier listener; only the latest one receives onFlagChanged.
        this.listener = listener
    }

    ///////////////////////////////////////////////////////////////////////////
    // CachedViews
    ///////////////////////////////////////////////////////////////////////////

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Same cache as the poll: only found views are stored, and a missing id is searched again on
     * each call.
     */
    fun findCachedView(@IdRes viewId: Int): View? =
        viewCache[viewId]
            ?: findViewById<View>(viewId)
                ?.also {
                    viewCache[viewId] = it
                }
}
