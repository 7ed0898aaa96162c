/*
 * Edits a text overlay for video and, on commit, turns the typed text into a bitmap for a
 * TextOverlayListener found on attach. Font loading starts in onCreate. onViewCreated applies the
 * symbol limit and restores a stored effect's text, alignment, colours and fill. The font observer
 * then restores the typeface once the list is in the adapter. On commit the text is redrawn line
 * by line at a larger size. An existing effect is returned recentred with new size and scale, and
 * new text is returned with its appearance and a scale factor.
 */
package app.text.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Bundle
import android.text.InputFilter
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.R
import app.effects.HorizontalAlignment
import app.effects.TextOverlayListener
import app.extensions.toMediator
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView
import editor.EditorViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import textimage.createTextBitmap

class TextOnVideoFragment : TextEditorFragment() {

    companion object {
        /**
         * Upper bound for the paint size used when drawing the bitmap; larger requests are drawn
         * at this size and the difference is kept in scaleFactor.
         */
        private const val MAX_EDIT_TEXT_SIZE_PX = 256f
        /**
         * The bitmap is drawn at this multiple of the field's text size and radii.
         */
        private const val REDUCTION_FACTOR_TEXT_OVERLAY = 4f
        /**
         * Fraction of the surface width an overlay may be scaled down to when it would start left
         * of the surface.
         */
        private const val MAX_WIDTH_FACTOR = 0.8f

        fun newInstance(): TextOnVideoFragment {
            return TextOnVideoFragment()
        }
    }

    /**********************************************************************************************
     * PROPERTIES
     *********************************************************************************************/

    private val viewModel: EditorViewModel by sharedViewModel()
    private val editorViewModel: EditorViewModel
        get() = viewModel

    /**
     * The overlay being edited; when null, a commit is treated as new text, and there is nothing
     * to restore.
     */
    var effect: FenneNor.TextEffect? = null

    private var changeHandler: TextOverlayListener? = null
    /**
     * Ratio of requested to capped text size. It is written by each renderTextBitmap call and read
     * afterwards in onTextCommitted, and stays 1 until a bitmap is rendered.
     */
    private var scaleFactor = 1f

    /**********************************************************************************************
     * LIFE CYCLE
     *********************************************************************************************/

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is preferred over the host context. If neither implements the
        // listener, changeHandler stays null and every later notification is skipped by the safe
        // calls.
        changeHandler = when {
            parentFragment is TextOverlayListener -> parentFragment as TextOverlayListener
            this.context is TextOverlayListener -> this.context as TextOverlayListener
            this.context == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(javaClass.simpleName, "Can not get ${TextOverlayListener::class.java.simpleName} callback")
                null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()

        restoreAppearance()
        //Apply text style
        applyTextStyle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadFonts()
    }

    override fun onEditingDismissed() {
        closeEditor()
        changeHandler?.onOverlayDismissed()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment keeps no reference to its parent or host after detaching.
        changeHandler = null
    }

    override fun onTextCommitted() {
        //Return deselect event with updated effect
        val editedEffect = effect
        val appearanceParams = buildAppearanceParams()
        val textLength = appearanceParams.text.length
        // Empty text never produces a bitmap: an effect under edit is returned unchanged through
        // onEffectSelected, and new empty text is dropped without notifying the listener.
        when {
            textLength == 0 -> {
                if (editedEffect != null) {
                    changeHandler?.onEffectSelected(editedEffect)
                }
            }

            else -> {
                val textView = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)
                // Text size and both radii are multiplied by 4, so the bitmap is drawn larger than
                // the on-screen field; renderTextBitmap then caps the size and records the ratio
                // in scaleFactor.
                val textBitmap = renderTextBitmap(
                    textView,
                    textView.textSize * REDUCTION_FACTOR_TEXT_OVERLAY,
                    textRadius * REDUCTION_FACTOR_TEXT_OVERLAY,
                    getTextBackgroundRadius(requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)) * REDUCTION_FACTOR_TEXT_OVERLAY
                )
                if (editedEffect != null) {
                    val effect = editedEffect.coordinatesParams
                    // Keeps the overlay centred where it was. With x 100, old width 200 and new
                    // bitmap width 300, widthDelta is 100 and left becomes 50. top shifts the same
                    // way, by half the height change.
                    val widthDelta = textBitmap.width - effect.width
                    val left = effect.x - widthDelta / 2
                    val top = effect.y - (textBitmap.height - effect.height) / 2

                    val maxWidth = editorViewModel.surfaceSize.width.times(MAX_WIDTH_FACTOR)
                    val initialWidth = textBitmap.width.times(effect.scale)
                    var scaleCorrection = 1f
                    // Shrinks only when the recentred overlay starts left of zero and the bitmap
                    // is wider than 80% of the surface. The zero checks keep initialWidth from
                    // being zero, and the final scale works out to maxWidth divided by the bitmap
                    // width. For example, surface 1000, bitmap 1200 and scale 2 give maxWidth 800,
                    // initialWidth 2400, a correction of 1/3 and a final scale of 2/3, so the
                    // shown width is 800.
                    if (left < 0
                        && effect.scale != 0f
                        && textBitmap.width != 0
                        && textBitmap.width > maxWidth
                    ) {
                        scaleCorrection = (1f * maxWidth) / initialWidth
                    }
                    val coordinatesParams = FenneNorCoordinatesParams(
                        left,
                        top,
                        textBitmap.width.toFloat(),
                        textBitmap.height.toFloat(),
                        effect.scale * scaleCorrection,
                        effect.rotation
                    )
                    // A copy of the edited effect carries the new bitmap, size, position, scale
                    // and appearance, while rotation is kept from the previous coordinates.
                    val deselectedEffect = editedEffect.copy(
                        coordinatesParams = coordinatesParams,
                        appearanceParams = appearanceParams,
                        bitmap = textBitmap
                    )
                    changeHandler?.onEffectDeselected(deselectedEffect)
                } else {
                    // 0.25 is the reciprocal of REDUCTION_FACTOR_TEXT_OVERLAY. scaleFactor here is
                    // the value renderTextBitmap just wrote, so this call must stay after
                    // rendering.
                    changeHandler?.onTextAppearanceChanged(textBitmap, appearanceParams, scaleFactor * 0.25f)
                }
            }
        }
    }

    override val supportsAppearance: Boolean = true

    /**********************************************************************************************
     * PRIVATE
     *********************************************************************************************/

    private fun setupViews() {
        val maxLength = editorViewModel.getEditorFeatureConfig()
            .textOnVideoMaxSymbols
        // A configured value of -1 means no limit; otherwise a length filter is appended so any
        // filters already on the field stay in effect.
        if (maxLength != -1) {
            val editText = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)
            editText.filters = editText.filters + InputFilter.LengthFilter(maxLength)
        }
    }

    private fun buildAppearanceParams(): TextOnVideoAppearanceParams {
        val textStylesView = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView)
        // The font is stored both as adapter position and by name, and loadFonts prefers the name
        // when restoring.
        return TextOnVideoAppearanceParams(
            inputText,
            textStylesView.currentTextAlignment.index,
            textColor,
            backgroundColor,
            fontAdapter.selectedPosition,
            textStylesView.isTextFillBackground(),
            fontAdapter.selectedFontName
        )
    }

    private fun renderTextBitmap(
        textView: EditText,
        textSizePx: Float,
        textRadius: Float,
        textBackgroundRadius: Float
    ): Bitmap {
        val lines = mutableListOf<String>()
        val layout = textView.layout
        // Rebuilds the text from the field's layout one visual line at a time, so the bitmap wraps
        // exactly where the field wrapped on screen; newline characters are stripped because each
        // entry is already a single line.
        for (i in 0 until textView.lineCount) {
            val lineStart = layout.getLineStart(i)
            val lineEnd = layout.getLineEnd(i)
            textView.text?.subSequence(lineStart, lineEnd)
                ?.toString()
                ?.replace("\n", "")
                ?.let { lines.add(it) }
        }
        // Caps the paint size at 256 px and keeps the ratio. A requested 400 px draws at 256 px
        // with scaleFactor 1.5625, and padding and corner radius are divided by the same factor so
        // they stay in proportion to the text. At or below 256 px the factor is 1.
        val reducedTextSize = minOf(textSizePx, MAX_EDIT_TEXT_SIZE_PX)
        scaleFactor = textSizePx / reducedTextSize

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = reducedTextSize
            val textView = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)
            // Colour and typeface are copied from the field, so the bitmap shows the currently
            // applied font and colour.
            color = textView.currentTextColor
            typeface = textView.typeface
        }
        val paintBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // backgroundColor holds a colour resource id, resolved here into a colour value.
            color = ContextCompat.getColor(requireContext(), backgroundColor)
        }
        val textStylesView = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView)
        val textAlignment = textStylesView.currentTextAlignment.gravity
        val isFillBackground = textStylesView.isTextFillBackground()
        val bitmap = createTextBitmap(
            text = lines,
            textPaint = paint,
            backgroundPaint = paintBackground,
            gravity = textAlignment,
            isTextFillBackground = isFillBackground,
            padding = textRadius / scaleFactor,
            radius = textBackgroundRadius / scaleFactor
        )
        return bitmap
    }

    private fun restoreAppearance() {
        val params = effect?.appearanceParams
        // Only a stored effect with appearance params is restored, and the cursor is placed after
        // the restored text. The font is not set here but in loadFonts, once the font list has
        // been submitted.
        if (params != null) {
            val textView = requireView().findViewById<AutoSizeEditText>(R.id.editorTextInputText)
            textView.setText(params.text)
            textView.setSelection(textView.length())
            val textStylesView = requireView().findViewById<EditorTextActionsView>(R.id.editorTextActionsView)
            textStylesView.currentTextAlignment = HorizontalAlignment.fromIndex(params.alignmentType)
            textColor = params.foregroundColorRes
            backgroundColor = params.backgroundColorRes
            textStylesView.setTextFillBackground(params.isTextFillBackground)
        }
    }

    // Load available fonts
    private fun loadFonts() {
        // Font selection runs in submitList's commit callback, so the adapter already holds the
        // list. A stored name is matched case-insensitively, falling back to the first font.
        // Without a name, the stored index is clamped, so index 7 with five fonts picks index 4.
        // An empty list leaves the typeface as it was.
        editorViewModel.fonts
            .toMediator()
            .observeWith(this@TextOnVideoFragment) { fonts ->
                    fontAdapter.submitList(fonts) {
                        if (fonts.isNotEmpty()) {
                            val effectFontName = effect?.appearanceParams?.textFontName ?: ""
                            if (effectFontName.length > 0) {
                                val selectedFont =
                                    fonts.firstOrNull { f -> f.name.equals(effectFontName, true) }
                                applyTypeface(selectedFont ?: fonts[0])
                            } else {
                                val effectFontIndex = effect?.appearanceParams?.typefaceIndex ?: 0
                                applyTypeface(fonts[effectFontIndex.coerceIn(0..fonts.lastIndex)])
                            }
                        }
                    }
            }
    }

}
