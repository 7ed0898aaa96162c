/*
 * Drives a text-entry screen where an auto-sizing input gets its colour, fill background, typeface
 * and alignment from an actions bar and two horizontal pickers. The colour state lives in
 * textColor and backgroundColor, and applyTextStyle reapplies it to the input, which also moves
 * the palette highlight. Keyboard-height and layout callbacks handed to the base class resize a
 * spacer and cap the input height. Leaving goes through dismissEditor or the back callback; both
 * run onTextCommitted before onEditingDismissed, and the back path skips the commit when
 * textEdited shows it already happened.
 */
package app.text.editor

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.effects.KeyboardAwareFragment
import app.effects.ThemeColors
import app.style.TypefaceEntry
import app.ui.util.KeyboardUtils
import app.ui.util.TextStyler
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.EditorTextActionsView
import org.koin.android.ext.android.inject
import res.Dimens
import res.EditorIds
import res.LayoutIds

/**
 * Базовый фрагмент редактора текста: управляет полем ввода, панелями цвета
 * и шрифта и выравниванием. Подклассы задают поведение при подтверждении
 * ввода ([onTextCommitted]) и при закрытии редактора ([onEditingDismissed]).
 */
abstract class TextEditorFragment : KeyboardAwareFragment() {

    /**
     * Koin resolves this lazily, but the colour fields below read it, so the lookup happens while
     * the fragment is being constructed.
     */
    private val viewModel: ThemeColors by inject()

    /** Цвет текста и фона поля ввода; применяются в [applyTextStyle]. */
    protected var textColor: Int = viewModel.count
    /**
     * The background starts as the non-foreground counterpart of the initial text colour, so the
     * pair already matches before any tap.
     */
    protected var backgroundColor = viewModel.resolveColor(textColor, isForForeground = false)

    private val colorAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // The item width is computed once from the palette size, on first access. The tapped value
        // becomes the colour that the current fill mode edits, and the other colour is derived
        // from it.
        ColorPaletteAdapter((this::computeItemWidth)(viewModel.getColorIds().size)) { index ->
            val isActive = requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView).isTextFillBackground()
            if (isActive) {
                backgroundColor = index
                textColor = viewModel.resolveColor(index, isForForeground = true)
            } else {
                textColor = index
                backgroundColor = viewModel.resolveColor(index, isForForeground = false)
            }
            // Reapplying restyles the input and moves the palette highlight to the value just
            // stored.
            applyTextStyle()
        }.apply { submitList(viewModel.getColorIds()) }
    }

    protected val fontAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TypefaceAdapter(this::applyTypeface)
    }

    protected val textRadius by lazy(LazyThreadSafetyMode.NONE) {
        // This gives 0f while no context is attached, and the lazy value then stays 0f for this
        // instance.
        context?.resources?.getDimension(Dimens.textRadius) ?: 0f
    }

    protected val inputText: String
        get() = requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).text?.toString().orEmpty()

    protected abstract val supportsAppearance: Boolean

    /**
     * Вызывается при подтверждении введённого текста.
     */
    protected abstract fun onTextCommitted()

    override val layoutId: Int = LayoutIds.fragmentEditorText
    override fun getKeyboardHeightCallback(): (Int) -> Unit =
        fontSizeListener
    override fun getGlobalLayoutCallback(): () -> Unit =
        maxTextHeightUpdater
    override val insetsTargets: Sequence<View>
        get() = sequenceOf(requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView))

    /**
     * The cap is rerun on every global-layout callback, so it follows bar and barrier movement.
     */
    private val maxTextHeightUpdater: () -> Unit = {
        val newMaxHeight = computeMaxTextHeight()
        requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).maxTextHeight = newMaxHeight
    }

    /**
     * The spacer takes the reported keyboard height so that constrained content sits above the
     * keyboard. Reassigning layoutParams makes the view request a new layout.
     */
    private val fontSizeListener: (Int) -> Unit = { newHeight ->
        val params = requireView().findViewById<Space>(EditorIds.editorTextKeyboardSpace).layoutParams as ConstraintLayout.LayoutParams
        params.height = newHeight
        requireView().findViewById<Space>(EditorIds.editorTextKeyboardSpace).layoutParams = params
    }

    protected fun hidePanels() {
        setColorPanelVisible(false)
        setTypefacePanelVisible(false)
    }

    /**
     * It commits before dismissing so the subclass sees the final text. It also sets textEdited,
     * so a later back press does not commit a second time.
     */
    open fun dismissEditor() {
        commitTextEdit()
        onEditingDismissed()
    }

    protected fun closeEditor() {
        parentFragmentManager.popBackStack()
    }

    /**
     * Вызывается при закрытии редактора: из [dismissEditor] и по нажатию «Назад».
     */
    protected abstract fun onEditingDismissed()

    /**
     * The corner radius tracks the text size: a 48 px text gives 12.
     */
    protected fun getTextBackgroundRadius(textView: TextView): Float = textView.textSize / 4

    protected fun applyTextStyle() {
        val textView = requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText)
        val params = textView.layoutParams as ConstraintLayout.LayoutParams
        val align = requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView).currentTextAlignment
        // The bias moves the whole input within the constraint layout, while the gravity aligns
        // lines inside it.
        params.horizontalBias = align.bias
        textView.layoutParams = params
        textView.gravity = align.gravity
        // textColor holds a colour resource id; ContextCompat.getColor turns it into the actual
        // colour.
        textView.setTextColor(ContextCompat.getColor(textView.context, textColor))
        TextStyler.applyStyle(textView, backgroundColor, textRadius, getTextBackgroundRadius(textView))
        // The highlighted palette entry follows whichever colour taps currently edit: the
        // background in fill mode, otherwise the text.
        colorAdapter.selectColor(
            if (requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView).isTextFillBackground()) backgroundColor else textColor
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, the callback gets back presses only
        // while the fragment is at least started and is removed when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // The keyboard is requested for the input on every resume, with no flags.
            KeyboardUtils.getInputMethodManager(it)?.showSoftInput(
                requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText),
                0
            )
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            // The keyboard is hidden through the input's window token on every pause.
            KeyboardUtils.getInputMethodManager(it)?.hideSoftInputFromWindow(
                requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).windowToken, 0
            )
        }
    }

    /**
     * This becomes true at the first commit and is never reset, so it only guards the back-press
     * path.
     */
    private var textEdited = false

    /** Отступ элемента палитры в зависимости от числа цветов и ширины экрана. */
    private fun computeItemWidth(itemsCount: Int): Int {
        val displayWidth = resources.displayMetrics.widthPixels
        val actionButtonWidth = resources.getDimensionPixelSize(Dimens.colorItemSize)
        val halfSpacingWidth = resources.getDimensionPixelSize(Dimens.colorItemHalfSpacing)
        val itemSpaceWidth = halfSpacingWidth * 2 + actionButtonWidth
        val totalItemSpacesWidth = itemSpaceWidth * itemsCount
        // Fit case example: 1080 px wide, 80 px buttons, 10 px half spacing and 8 items need 800
        // px, so (1080 / 8 − 80) / 2 = 27.
        return if (totalItemSpacesWidth > displayWidth) {
            // Overflow case with the same sizes and 12 items: 1080 / 100 = 10.8, so the fractional
            // part is about 0.8.
            val countingRest = displayWidth.toDouble() / itemSpaceWidth % 1
            val shouldCompensate = when {
                countingRest > 0.5 -> true
                // A fractional part of exactly 0.5 keeps the default half spacing.
                countingRest < 0.5 -> false
                else -> return halfSpacingWidth
            }
            (halfSpacingWidth + (itemSpaceWidth.toDouble() * countingRest.run {
                if (shouldCompensate) minus(0.5) else plus(
                    0.5
                )
            } / (2 * (displayWidth.toDouble() / itemSpaceWidth)))).toInt()
        } else {
            (displayWidth / itemsCount - actionButtonWidth) / 2
        }
    }

    private fun computeMaxTextHeight(): Int {
        // The same array receives the screen position of the actions bar and then that of the
        // barrier.
        val viewPosition = intArrayOf(0, 0)
        val actionsView = requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView)
        actionsView.getLocationOnScreen(viewPosition)
        val actionsBottom = viewPosition[1] + actionsView.height
        val textInput = requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText)
        val topMargin = (textInput.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val editTextPosition = actionsBottom + topMargin
        requireView().findViewById<Barrier>(EditorIds.editorTextBarrier).getLocationOnScreen(viewPosition)
        val editTextBarrier = viewPosition[1]
        val buttonPanelBottomMargin =
            (textInput.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        // Example: a bar at y 100 and 60 tall gives 160, plus a 16 top margin gives 176; a barrier
        // at 900 minus a 16 bottom margin gives 884, so the cap is 708.
        return editTextBarrier - buttonPanelBottomMargin - editTextPosition
    }

    private fun setupViews() {
        val actionsView = requireView().findViewById<EditorTextActionsView>(EditorIds.editorTextActionsView)
        actionsView.actionCallback = actionsCallback
        actionsView.setSupportsAppearanceParams(supportsAppearance)

        requireView().findViewById<RecyclerView>(EditorIds.editorTextColorRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = colorAdapter
            // With no item animator, selection updates redraw in place without change animations.
            itemAnimator = null
        }

        requireView().findViewById<RecyclerView>(EditorIds.editorTextTypefaceRecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = fontAdapter
            itemAnimator = null
        }

        val textView = requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText)
        // Closing the keyboard is routed as a back press, which the dispatcher hands to
        // backPressedCallback.
        textView.onKeyboardClose = { activity?.onBackPressed() }
        // The background corner radius depends on the text size, so the style is reapplied
        // whenever auto-sizing changes it.
        textView.onTextSizeChanged = {
            TextStyler.applyStyle(textView, backgroundColor, textRadius, getTextBackgroundRadius(textView))
        }
    }

    protected fun applyTypeface(entry: TypefaceEntry) {
        // The adapter's selection is updated first so the picker highlight matches the typeface
        // set on the input.
        fontAdapter.selectTypeface(entry)
        requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).setTypeface(entry.typeface)
    }

    private fun commitTextEdit() {
        textEdited = true
        onTextCommitted()
    }

    private fun setColorPanelVisible(color_panel_visible: Boolean) {
        requireView().findViewById<LinearLayout>(EditorIds.editorTextColorParentView).visibility = if (color_panel_visible) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(EditorIds.editorTextColorImageView).isActivated = color_panel_visible
        if (color_panel_visible) {
            // Opening the panel scrolls to the selected colour so the current choice is visible.
            requireView().findViewById<RecyclerView>(EditorIds.editorTextColorRecyclerView).scrollToPosition(colorAdapter.selectedPosition)
        }
    }

    private fun setTypefacePanelVisible(isVisible: Boolean) {
        requireView().findViewById<LinearLayout>(EditorIds.editorTextTypefaceParentView).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(EditorIds.editorTextTypefaceImageView).isActivated = isVisible
        if (isVisible) {
            requireView().findViewById<RecyclerView>(EditorIds.editorTextTypefaceRecyclerView).scrollToPosition(fontAdapter.selectedPosition)
        }
    }

    private val actionsCallback = object : EditorTextActionsView.TextActionCallback {
        // переключает панель шрифтов
        override fun onCancelClick() {
            // The colour panel is closed first so that at most one panel is open at a time.
            setColorPanelVisible(false)
            setTypefacePanelVisible(!(requireView().findViewById<LinearLayout>(EditorIds.editorTextTypefaceParentView).visibility == View.VISIBLE))
        }

        // закрывает редактор
        override fun onDoneClick() {
            dismissEditor()
        }

        // меняет местами цвет текста и фона
        override fun onTextFillToggled(enabled: Boolean) {
            hidePanels()
            // Enabling fill moves the current text colour into the background and derives a
            // contrasting text colour; disabling does the reverse.
            if (enabled) {
                backgroundColor = textColor
                textColor = viewModel.resolveColor(textColor, isForForeground = true)
            } else {
                textColor = backgroundColor
                backgroundColor = viewModel.resolveColor(backgroundColor, isForForeground = false)
            }
            applyTextStyle()
        }

        // переключает панель цветов
        override fun onCloseClick() {
            setTypefacePanelVisible(false)
            setColorPanelVisible(!(requireView().findViewById<LinearLayout>(EditorIds.editorTextColorParentView).visibility == View.VISIBLE))
        }

        // применяет выбранное выравнивание
        override fun onAlignmentChanged() {
            hidePanels()
            applyTextStyle()
        }
    }

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A commit already made through dismissEditor is not repeated here.
            if (!textEdited) commitTextEdit()
            onEditingDismissed()
        }
    }

    companion object

}
