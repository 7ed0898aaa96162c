/*
 * Edits the interest text of an on-video interaction and exposes it as InteractionParams. The edit
 * text child with id interestEditView is the single source of the value: params reads it, and
 * validate checks that it is non-empty. A text watcher registered on attach keeps the hint, the
 * query listener and the ready listener in step with each change. The watcher and both listeners
 * live only between attach and detach, so the query and ready listeners have to be set again after
 * the view is reattached.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import app.editor.ViewerRole
import app.effects.TextLimitWatcher
import app.interactions.OnFlagChangedListener
import app.interactions.OnQueryListener
import app.interactionviews.setTextPreservingSelection
import app.resources.EditorIds
import app.resources.StringIds
import app.ui.util.enableEditText
import app.ui.util.resetEditText
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.InterestData
import com.fenriro.sdk.veui.ui.interaction.InteractionOnVideoAppearanceParams

class InterestView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttrs: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttrs), InteractionOnVideoCallback {

    private val viewCache = mutableMapOf<Int, View>()

    override var userRole: ViewerRole = ViewerRole.AUTHOR

    /**
     * Each read builds a new Interest value from the current text. Nothing is stored separately,
     * so the getter reflects edits made since the last set.
     */
    override var params: InteractionParams
        get() = InteractionParams.Interest(
            InterestData(
                findCachedViewById<AppCompatEditText>(EditorIds.interestEditView).text.toString()
            )
        )
        set(value) {
            // Only the Interest variant is applied; any other variant is ignored and the field
            // keeps its text.
            when (value) {
                is InteractionParams.Interest -> {
                    setupWithParams(value)
                }
                else -> Unit
            }
        }

    /**
     * Exactly one of the two callbacks runs. Failure gets the localized interest error when the
     * text is null or empty; otherwise success runs, so whitespace-only text passes.
     */
    override fun validate(doOnSuccess: () -> Unit, doOnFailure: (errorMsg: String) -> Unit) {
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).also { interestEditView ->
            if (interestEditView.text.isNullOrEmpty()) {
                doOnFailure.invoke(context.getString(StringIds.interaction_interest_err))
            } else {
                doOnSuccess.invoke()
            }
        }
    }

    override fun showKeyboard() {
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).also { interestEditView ->
            interestEditView.resetEditText()
        }
    }

    override fun hideKeyboard() {
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).also { interestEditView ->
            interestEditView.enableEditText()
        }
    }

    override fun setAppearanceParams(params: InteractionOnVideoAppearanceParams) {
        super.setAppearanceParams(params)
    }

    override fun setOnInteractionReadyListener(listener: OnFlagChangedListener) {
        // The same field that onDetachedFromWindow clears.
        interactionListener = listener
    }

    /**
     * Interface to get query requests
     */
    private var queryListener: OnQueryListener? = null

    /**
     * Listener to notify if interaction was set correctly and is ready
     */
    private var interactionListener: OnFlagChangedListener? = null

    /**
     * Hint from the layout, shown while the field is empty
     */
    private lateinit var initialHint: CharSequence

    /**
     * Keeps the hint, the query and the ready flag in sync with the input
     */
    private val textWatcher by lazy(LazyThreadSafetyMode.NONE) {
        // Created lazily and only once, so the instance removed on detach is the one added on
        // attach. No locking is used, and it is only reached from the attach and detach callbacks.
        object : TextLimitWatcher(findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)) {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)

                findCachedViewById<AppCompatEditText>(EditorIds.interestEditView).also { editText ->
                    editText.setTextPreservingSelection(s)
                    updateHint()
                    // A null sequence is reported as an empty query.
                    queryListener?.onQuery(s?.toString().orEmpty())
                    // Ready is true exactly when the field holds at least one character.
                    notifyReady(!s.isNullOrEmpty())
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).also { interestEditView ->
            initialHint = interestEditView.hint
            updateHint()
            interestEditView.addTextChangedListener(textWatcher)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).also { interestEditView ->
            interestEditView.removeTextChangedListener(textWatcher)
        }
        // Listeners are dropped on detach, so nothing is notified while the view is off the
        // window.
        queryListener = null
        interactionListener = null
    }

    /**
     * Sets query listener to collect search requests
     */
    fun setQueryListener(listener: OnQueryListener) {
        queryListener = listener
    }

    /**
     * Notifies the ready listener about the new flag
     */
    private fun notifyReady(isReady: Boolean) {
        // Only the text watcher calls this, so the ready flag is sent on each text change and at
        // no other time.
        interactionListener?.onFlagChanged(isReady)
    }

    /**
     * Shows the initial hint only while the field is empty
     */
    private fun updateHint() {
        (findCachedViewById<AppCompatEditText>(EditorIds.interestEditView))
            .hint = if ((findCachedViewById<AppCompatEditText>(EditorIds.interestEditView)).text.isNullOrEmpty()) {
            initialHint
        } else {
            ""
        }
    }

    /**
     * Sets interest data to views
     */
    private fun setupWithParams(interest: InteractionParams.Interest) {
        // When the view is attached, setText fires the text watcher, so the query and ready
        // listeners see the new interest. Before attach no watcher is registered and nothing is
        // sent.
        findCachedViewById<AppCompatEditText>(EditorIds.interestEditView).also { editText ->
            editText.setText(interest.interestData.interest)
            editText.setTextPreservingSelection(interest.interestData.interest)
            editText.invalidate()
        }
    }

    // Looks a child view up once and caches it by id
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedViewById(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        // The cast is unchecked, so the caller's type argument must match the child's real class.
        return view as T
    }
}
