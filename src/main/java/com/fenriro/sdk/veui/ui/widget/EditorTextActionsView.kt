/*
 * Shows the action bar for editing text on a video: cancel, close and done buttons, an alignment
 * button that cycles through alignments, and a fill button that toggles a text background. Icons
 * come from styled attributes in init, and click listeners are wired once after that. updateIcons
 * redraws the fill and alignment buttons from the two pieces of state. Clicks report to
 * actionCallback, while setting either state from code only redraws icons and sends no callback.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import app.android.toInt
import app.effects.HorizontalAlignment
import app.extensions.setThrottledClickListener
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.resources.Styleable

/**
 * View that contains the on-video text editing actions.
 */
class EditorTextActionsView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * A Kotlin property initializer writes the backing field directly, so this setter and its
     * updateIcons call only run on later assignments, after the children are inflated.
     */
    var currentTextAlignment: HorizontalAlignment = HorizontalAlignment.DEFAULT
        set(value) {
            field = value
            updateIcons()
        }

    var actionCallback: TextActionCallback? = null

    /**
     * Read and written through isTextFillBackground and setTextFillBackground, and used to select
     * index 0 or 1 of fillIcons.
     */
    private var textFillBackground: Boolean = false

    private val fillIcons: IntArray

    /**
     * Three ids, one per alignment. HorizontalAlignment.index must stay within 0 to 2 for
     * updateIcons to index this array.
     */
    private val alignIcons: IntArray

    private val closeIcon: Int
    private val confirmIcon: Int

    private val viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, LayoutIds.viewEditorTextActions, this)

        val a = context.obtainStyledAttributes(attr, Styleable.EditorTextActionsView)

        fillIcons = intArrayOf(
            a.getResourceId(Styleable.EditorTextActionsView_fillIcon, DrawableRes.emptyIcon),
            a.getResourceId(Styleable.EditorTextActionsView_fillAppliedIcon, DrawableRes.emptyIcon)
        )

        alignIcons = intArrayOf(
            a.getResourceId(Styleable.EditorTextActionsView_alignmentFirstIcon, DrawableRes.emptyIcon),
            a.getResourceId(Styleable.EditorTextActionsView_alignmentSecondIcon, DrawableRes.emptyIcon),
            a.getResourceId(Styleable.EditorTextActionsView_alignmentThirdIcon, DrawableRes.emptyIcon)
        )

        closeIcon = a.getResourceId(Styleable.EditorTextActionsView_closeIcon, DrawableRes.emptyIcon)
        confirmIcon = a.getResourceId(Styleable.EditorTextActionsView_confirmIcon, DrawableRes.emptyIcon)

        a.recycle()

        // Runs after the icon fields are assigned, because the listeners and the first updateIcons
        // read them.
        setupClickListeners()
    }

    fun isTextFillBackground(): Boolean = textFillBackground

    fun setTextFillBackground(value: Boolean) {
        textFillBackground = value
        updateIcons()
    }

    /**
     * Sets whether the group with the text appearance settings should be visible.
     */
    fun setSupportsAppearanceParams(flag: Boolean) {
        (findCachedViewById<Group>(EditorIds.editorTextAppearanceParamsGroup)).also {
            // Visibility set on a Group applies to every view it references.
            it.isVisible = flag
        }
    }

    private fun setupClickListeners() {
        // Cancel.
        findCachedViewById<ImageView>(EditorIds.editorTextCancelBtn).also {
            it.setImageResource(confirmIcon)
            it.setThrottledClickListener {
                actionCallback?.onCancelClick()
            }
        }

        // Close.
        findCachedViewById<ImageView>(EditorIds.editorTextCloseBtn).also {
            it.setImageResource(closeIcon)
            it.setThrottledClickListener {
                actionCallback?.onCloseClick()
            }
        }

        // Done.
        findCachedViewById<TextView>(EditorIds.editorTextDoneBtn).also {
            it.setThrottledClickListener {
                actionCallback?.onDoneClick()
            }
        }

        // Alignment.
        findCachedViewById<ImageView>(EditorIds.editorTextAlignBtn).also {
            it.setThrottledClickListener {
                // The setter already redraws the icons. The callback runs after the change, so it
                // can read the new currentTextAlignment.
                currentTextAlignment = currentTextAlignment.next()
                actionCallback?.onAlignmentChanged()
                updateIcons()
            }
        }

        // Background.
        findCachedViewById<ImageView>(EditorIds.editorTextFillBtn).also {
            it.setThrottledClickListener {
                // Flips the stored flag, then passes the new value to the callback. With no
                // callback set, only the icon changes.
                setTextFillBackground(!isTextFillBackground())
                actionCallback?.onTextFillToggled(isTextFillBackground())
                updateIcons()
            }
        }

        // Draws the initial state: DEFAULT alignment and no fill.
        updateIcons()
    }

    private fun updateIcons() {
        (findCachedViewById<ImageView>(EditorIds.editorTextFillBtn)).also {
            it.setImageResource(fillIcons[textFillBackground.toInt()])
        }

        (findCachedViewById<ImageView>(EditorIds.editorTextAlignBtn)).also {
            it.setImageResource(alignIcons[currentTextAlignment.index])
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
        return view as T
    }

    /**
     * Each click handler calls this through actionCallback?., so while the callback is null,
     * clicks change only local state and icons.
     */
    interface TextActionCallback {
        fun onCancelClick()

        fun onDoneClick()

        fun onTextFillToggled(textFillBackground: Boolean)

        fun onCloseClick()

        fun onAlignmentChanged()
    }
}
