/*
 * Builds a search field from an inflated layout that holds an EditText and a cancel TextView,
 * styled from XML attributes read once in the constructor. The text field is at the center of
 * every call: hints, text, focus listeners, editor actions and debounced text callbacks all go to
 * it. The cancel button shows only while the field holds text, and a click on it clears the field.
 * maxLength is shared by the input filter set in init and the paste item of the context menu, so
 * both cap text at the same count. setActivated switches the field between editable and
 * non-editable.
 */
package com.fenriro.sdk.core.ui.widget

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Menu
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.android.addDebouncedTextListener
import app.extensions.setTextAppearanceCompat
import app.ui.BlurViewStyleable
import app.ui.ColorIds
import app.ui.LayoutIds
import app.ui.StringIds
import app.ui.ViewIds

class EditorSearchView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * Cap on characters in the field. It is 50 until init replaces it with the styled attribute,
     * which also defaults to 50.
     */
    private var maxLength: Int = 50

    init {
        // Inflation must come first, since every findViewById below looks up views from this
        // layout.
        inflate(context, LayoutIds.view_editor_search, this)

        val a = context.obtainStyledAttributes(attr, BlurViewStyleable.EditorSearchView)

        val icon = a.getResourceId(BlurViewStyleable.EditorSearchView_editor_search_icon, 0)
        // A missing icon attribute yields 0, which leaves the start drawable empty.
        findViewById<EditText>(ViewIds.editorSearchTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
            icon, 0, 0, 0
        )

        val textHint = a.getString(BlurViewStyleable.EditorSearchView_editor_search_hint) ?: ""
        findViewById<EditText>(ViewIds.editorSearchTextView).hint = textHint

        val backgroundRes = a.getResourceId(BlurViewStyleable.EditorSearchView_editor_search_background, 0)
        findViewById<EditText>(ViewIds.editorSearchTextView).setBackgroundResource(backgroundRes)

        val backgroundTint = a.getColor(BlurViewStyleable.EditorSearchView_editor_search_background_tint, 0)
        findViewById<EditText>(ViewIds.editorSearchTextView).backgroundTintList = ColorStateList.valueOf(backgroundTint)

        val textHintColor = a.getColorStateList(BlurViewStyleable.EditorSearchView_editor_search_hint_color)
        findViewById<EditText>(ViewIds.editorSearchTextView).setHintTextColor(textHintColor)

        findViewById<TextView>(ViewIds.editorSearchCancelButton).text =
            a.getString(BlurViewStyleable.EditorSearchView_editor_search_cancel_text) ?: ""

        val clearButtonActiveStyle = a.getResourceId(
            BlurViewStyleable.EditorSearchView_editor_search_cancel_text_appearance,
            ColorIds.EditorSearchCancelButtonStyle
        )
        findViewById<TextView>(ViewIds.editorSearchCancelButton).setTextAppearanceCompat(clearButtonActiveStyle)

        val cursorDrawable = a.getResourceId(BlurViewStyleable.EditorSearchView_editor_search_cursor_drawable, 0)
        // 0 means the attribute is absent, so the platform cursor is kept.
        if (cursorDrawable != 0) {
            setCursorDrawable(cursorDrawable)
        }

        maxLength = a.getInteger(BlurViewStyleable.EditorSearchView_editor_search_max_length, 50)
        // The filter rejects typed or set text beyond maxLength characters. Assigning a new array
        // replaces any filters the layout declared.
        findViewById<EditText>(ViewIds.editorSearchTextView).filters = arrayOf(
            InputFilter.LengthFilter(maxLength)
        )

        // The typed array is released here because nothing below reads it.
        a.recycle()

        findViewById<EditText>(ViewIds.editorSearchTextView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // This runs after every edit, setText calls included, so the button tracks
                // emptiness: null or empty text hides it.
                findViewById<TextView>(ViewIds.editorSearchCancelButton).isVisible = !p0.isNullOrEmpty()

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no-op
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // no-op
            }
        })
        findViewById<TextView>(ViewIds.editorSearchCancelButton).setOnClickListener {
            // Going through setText also puts the cursor at 0, and the watcher then hides the
            // button.
            setText("")
        }
    }

    /**
     * Returns the text value for the input view.
     */
    fun getText(): String = findViewById<EditText>(ViewIds.editorSearchTextView)?.text?.toString() ?: ""

    /**
     * Focus listeners are read and set on the inner EditText rather than on this layout, so
     * callers see focus changes of the text field itself.
     */
    override fun getOnFocusChangeListener(): OnFocusChangeListener? =
        findViewById<EditText>(ViewIds.editorSearchTextView).onFocusChangeListener

    override fun onCreateContextMenu(menu: ContextMenu?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val pasteText = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)

        // The paste item is offered only when the first clipboard item coerces to non-empty text.
        if (!pasteText.isNullOrEmpty()) {
            menu?.add(
                Menu.NONE,
                ViewIds.editorSearchPasteItem,
                Menu.NONE,
                context.getString(StringIds.editor_search_paste)
            )?.setOnMenuItemClickListener {
                val pasteStringText = pasteText.toString()
                // The text is cut before it is set. With maxLength 50, an 80-character clip
                // becomes its first 50 characters, and the cursor ends after them.
                if (pasteStringText.length > maxLength) {
                    setText(pasteStringText.substring(0, maxLength))
                } else {
                    setText(pasteStringText)
                }
                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Activation also governs focus and input. When false, the layout stops taking focus and
     * TYPE_NULL keeps the field from acting as a text input.
     */
    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        isFocusable = activated
        isFocusableInTouchMode = activated
        val type = if (activated) {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_NULL
        }
        findViewById<EditText>(ViewIds.editorSearchTextView).inputType = type
    }

    fun setHint(hint: String) {
        findViewById<EditText>(ViewIds.editorSearchTextView).hint = hint
    }

    fun setOnDoneActionListener(listener: () -> Boolean) {
        // For Done this returns the listener's result. For any other action it returns true, so
        // those actions are reported as handled and go no further.
        findViewById<EditText>(ViewIds.editorSearchTextView)?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> listener()
                else -> true
            }
        }
    }

    override fun setOnFocusChangeListener(listener: OnFocusChangeListener?) {
        findViewById<EditText>(ViewIds.editorSearchTextView).onFocusChangeListener = listener
    }

    fun setText(text: String) {
        findViewById<EditText>(ViewIds.editorSearchTextView).setText(text)
        // Moves the cursor to the end of the new text.
        findViewById<EditText>(ViewIds.editorSearchTextView).setSelection(text.length)
    }

    fun setDebouncedTextListener(delay: Long, listener: (String) -> Unit) {
        // The delay and each text value are handed straight to the addDebouncedTextListener
        // helper.
        findViewById<EditText>(ViewIds.editorSearchTextView)?.addDebouncedTextListener(delay) { text ->
            listener.invoke(text)
        }
    }

    @SuppressLint("DiscouragedPrivateApi, PrivateApi")
    private fun setCursorDrawable(drawableRes: Int) {
        // From API level Q the public setter is used. Older levels write the private TextView
        // field by reflection, and runCatching drops any failure, so the default cursor stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById<EditText>(ViewIds.editorSearchTextView).setTextCursorDrawable(drawableRes)
        } else {
            runCatching {
                val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                field.isAccessible = true
                field[findViewById<EditText>(ViewIds.editorSearchTextView)] = drawableRes
            }
        }
    }

    companion object
}
