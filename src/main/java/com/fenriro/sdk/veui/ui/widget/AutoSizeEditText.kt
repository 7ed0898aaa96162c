/*
 * Edit field that sizes its text from a configured list so the text stays within the height given
 * by maxTextHeight. Sizes come from an integer array of sp values converted to pixels, and each
 * size is paired with the number of lines of that size that fit the height. A text watcher saves
 * the text before each edit and refits after it, trying the largest size first and shrinking below
 * the smallest when none fits. An edit that overflows while the text is at exactly the smallest
 * configured size is undone.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.text.Editable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import app.android.disablePasteMenu
import resources.R
import textview.applyTextSize
import textview.resolveLayoutAlignment
import java.util.SortedMap
import kotlin.math.roundToInt

class AutoSizeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    var onTextSizeChanged: () -> Unit = {}
    var onKeyboardClose: () -> Unit = {}

    /**
     * Assigning -1 or the current value is ignored; any other value recomputes every size's line
     * capacity and refits.
     */
    var maxTextHeight: Int = -1
        set(value) {
            if (field != value && value != -1) {
                field = value
                textSizeToAvailableLines = buildTextSizeMap(value)
                autoFit()
            }
        }

    /**
     * Keys are pixel sizes in ascending order, so firstKey is the smallest; values are line
     * capacities, -1 until maxTextHeight is set.
     */
    private var textSizeToAvailableLines: SortedMap<Float, Int> = sortedMapOf()
    private val textPaint = TextPaint()
    private var sourceText = ""
    /**
     * Marks the text change made by restoreTextAfterResize, so the watcher neither overwrites
     * sourceText nor refits for it.
     */
    private var ignoreTextChange = false

    init {
        context.obtainStyledAttributes(attrs, R.styleable.AutoSizeText).run {
            val arrayRes = getResourceId(getIndex(R.styleable.AutoSizeText_lineHeights), -1)
            textSizeToAvailableLines = try {
                val stringArray = resources.getIntArray(arrayRes)
                val textSizes = stringArray.map {
                    val textSize = it.toFloat()
                    // Each entry is read as sp; 24 sp at a scaled density of 2 gives a 48 px key.
                    val sizeSp = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        textSize,
                        resources.displayMetrics
                    )
                    sizeSp to -1
                }.toMap()
                textSizes.toSortedMap()
            } catch (ex: Resources.NotFoundException) {
                Log.w("AutoSizeText", ex)
                sortedMapOf()
            }
            recycle()
        }

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (!ignoreTextChange) {
                    sourceText = s.toString()
                }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!ignoreTextChange) {
                    autoFit()
                }
                // Cleared after every change, so the flag only covers the single change it was set
                // for.
                ignoreTextChange = false
            }

            override fun afterTextChanged(s: Editable?) {
                /*no-op*/
            }
        })

        disablePasteMenu()
    }

    /**
     * Lays the text out with this view's paint, spacing and break settings at the suggested size
     * and returns how many lines it takes; the shared textPaint is overwritten on each call.
     */
    private fun measureLineCount(text: CharSequence, suggestedTextSize: Float): Int {
        val textPaint = textPaint.apply {
            set(paint)
            textSize = suggestedTextSize
        }
        // Padding is removed only when the view is exactly as wide as the screen.
        val availableWidth = if (width == resources.displayMetrics.widthPixels) {
            width - paddingStart - paddingEnd
        } else {
            width
        }
        val staticLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(
                    text,
                    0,
                    text.length, textPaint, availableWidth
                )
                    .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                    .setAlignment(resolveLayoutAlignment())
                    .setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency)
                    .setIncludePad(includeFontPadding)
                    .setEllipsize(ellipsize)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                StaticLayout(
                    text, 0, text.length, textPaint, availableWidth,
                    resolveLayoutAlignment(), lineSpacingMultiplier,
                    lineSpacingExtra, includeFontPadding
                )
            }
        return staticLayout.lineCount
    }

    private fun buildTextSizeMap(availableHeight: Int): SortedMap<Float, Int> =
        textSizeToAvailableLines.mapValues {
            measureTextHeight(availableHeight, it.key)
        }.toSortedMap()

    /**
     * Returns how many lines of the given size fit in availableHeight, one line being the font's
     * line spacing times lineSpacingMultiplier plus lineSpacingExtra.
     */
    private fun measureTextHeight(
        availableHeight: Int,
        textSize: Float
    ) = textPaint.apply {
        set(paint)
        this.textSize = textSize
    }.let { paint ->
        val singleLineHeight =
            paint.getFontMetricsInt(paint.fontMetricsInt) * lineSpacingMultiplier +
                    lineSpacingExtra
        // Example: 300 px of height with 40 px lines gives 7.5, which rounds down to 7 lines.
        availableHeight.toDouble().div(singleLineHeight).toInt()
    }

    private fun restoreTextAfterResize() {
        // Example: "abc" edited to "axybc" with the cursor at 3 counts 2 inserted characters and
        // restores the cursor to 1.
        val cursorPos = selectionEnd
        val insertedLength = (text?.length ?: 0) - sourceText.length
        ignoreTextChange = true
        setText(sourceText)
        // Steps the cursor back by the number of characters the rejected edit inserted.
        setSelection((cursorPos - insertedLength).coerceIn(0, sourceText.length))
    }

    /**
     * Example: sizes of 40, 56 and 72 px with capacities of 10, 7 and 5; text taking 6 lines at 72
     * px and 5 at 56 px gets 56 px.
     */
    private fun findFittingTextSize(text: CharSequence): Float? {
        textSizeToAvailableLines.entries.reversed().forEach {
            // Sizes are tried in descending order; the first whose measured line count fits its
            // capacity is used.
            if (measureLineCount(text, it.key) <= it.value) {
                return it.key
            }
        }
        // No predefined size fits: shrink step by step below the smallest one
        var currentFontSize = textSizeToAvailableLines.firstKey()
        // Stops at the first size whose line count is strictly below its capacity, or once the
        // size drops below the 0.1 px floor.
        while (currentFontSize >= 0.1f) {
            if (this.measureLineCount(
                    text,
                    currentFontSize
                ) < measureTextHeight(maxTextHeight, currentFontSize)
            ) {
                break
            }
            currentFontSize -= 0.05f
        }
        return currentFontSize.takeIf { it >= 0.1f } ?: 0.1f
    }

    private fun autoFit() {
        val text = this.text ?: return
        if (textSizeToAvailableLines.isEmpty()) return
        // At exactly the smallest configured size, fewer lines than its capacity fall through to a
        // refit, more lines undo the edit, and exactly the capacity leaves the size alone; any
        // other size goes straight to a refit.
        if (textSize == textSizeToAvailableLines.firstKey()) {
            if (textSizeToAvailableLines.containsKey(textSize) &&
                lineCount < textSizeToAvailableLines.getValue(textSize)) {
            } else if (textSizeToAvailableLines.containsKey(textSize) &&
                lineCount > textSizeToAvailableLines.getValue(textSize)) {
                // Text no longer fits at the largest size: restore the previous text
                restoreTextAfterResize()
                return
            } else {
                return
            }
        }

        applyFittedTextSize(text)
    }

    private fun applyFittedTextSize(text: CharSequence) {
        // Without a height every capacity is -1, so no configured size could fit.
        if (maxTextHeight == -1) {
            return
        }

        if (textSizeToAvailableLines.isEmpty()) {
            return
        }

        val textSize = findFittingTextSize(text)
        if (textSize != null) {
            applyTextSize(textSize)
        } else {
            applyTextSize(textSizeToAvailableLines.firstKey())
            post {
                autoFit()
            }
        }
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        onTextSizeChanged()
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        event?.also {
            // Consumes the back key release and reports it; the key press and all other keys get
            // the default handling.
            if (it.keyCode == KeyEvent.KEYCODE_BACK && it.action == KeyEvent.ACTION_UP) {
                onKeyboardClose()
                return true
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun setTypeface(tf: Typeface?) {
        super.setTypeface(tf)
        // TextView's constructor calls setTypeface before this class's properties are set, so the
        // map can still be null here; a new typeface changes the font metrics, so the capacities
        // are rebuilt.
        if (textSizeToAvailableLines != null && maxTextHeight != -1) {
            textSizeToAvailableLines = buildTextSizeMap(maxTextHeight)
            autoFit()
        }
    }

    companion object
}
