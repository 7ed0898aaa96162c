/*
 * Shows a searchable grid of stickers in a bottom sheet dialog and hands the chosen sticker to a
 * handler taken from the parent fragment or the host context. Typed search text clears the grid
 * and asks the view model to load, and scrolling asks it to load more. Its list and error LiveData
 * then drive the adapter and the empty, no-connection or snackbar states. The recycler is wired
 * only once the dialog is shown, and bottom window insets pad the content through listeners added
 * in onViewCreated and removed in onDestroyView.
 */
package app.stickers

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.editor2.EditorConfig
import app.editor2.EditorError
import app.effects.OnStickerEffectChangeHandler
import app.effects.EdgeOffset
import app.effects.OffsetItemDecoration
import app.extensions.showSnackbarRes
import app.extensions.toMediator
import app.media2.ImageLoader
import app.res.Dimens
import app.res.EditorIds
import app.res.LayoutIds
import app.res.Strings
import app.ui.util.KeyboardUtils
import app.ui.util.setBottomPadding
import app.ui.util.setHeight
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class StickersFragment : BottomSheetDialogFragment() {

    private val settingsStore: EditorConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get()
    }

    private val repository: ImageLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Koin builds this with the activity's base context as a parameter, so the first access
        // needs an attached activity; the adapter reaches it on first use.
        getKoin().get { parametersOf(requireActivity().baseContext) }
    }

    /**
     * Every scroll passes the current query and the last visible position, so the view model can
     * decide whether to fetch another page; any layout manager other than a grid throws.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager ?: return
            when (layoutManager) {
                is GridLayoutManager -> {
                    val lastVisiblePositionIndex =
                        layoutManager.findLastVisibleItemPosition()
                    val text = requireView().findViewById<EditorSearchView>(EditorIds.editorStickersSearchView).getText()
                    viewModel.loadMoreIfNeeded(text, lastVisiblePositionIndex)
                }
                else -> throw UnsupportedOperationException()
            }
        }
    }
    private val viewModel: StickerListViewModel by viewModel()
    private var stickerEffectHandler: OnStickerEffectChangeHandler? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Set when an error state is shown and cleared in hideAllStates, so later errors are ignored
     * until a new list, a new search or a retry resets the view.
     */
    private var isUpdating = false

    /**
     * Each layout pass asks the decor view to dispatch insets again, so insetsListener sees
     * changes that happen without a new inset event.
     */
    private val globalLayoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            activity?.window?.decorView?.requestApplyInsets()
        }

    private val insetsListener = object : View.OnApplyWindowInsetsListener {

        private var lastInsetBottom = 0

        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsets
        ): WindowInsets {

            // Only the part of the bottom inset beyond the stable inset counts; for example,
            // system 900 and stable 126 give 774 px of padding, and equal values give 0.
            @Suppress("DEPRECATION") val insetBottom =
                insets.systemWindowInsetBottom - insets.stableInsetBottom

            // Layout passes re-dispatch insets often, so an unchanged value returns early instead
            // of setting the same padding again.
            if (insetBottom == lastInsetBottom) return insets

            lastInsetBottom = insetBottom
            requireView().findViewById<FrameLayout>(EditorIds.editorStickersContentParentView).setBottomPadding(insetBottom)

            return insets
        }
    }

    /**
     * Screen width, minus one item margin per column and two outer margins, is split evenly across
     * the columns. For example, 1080 px with 4 columns, an 8 px item margin and a 16 px outer
     * margin gives (1080 - 32 - 32) / 4 = 254. Integer division drops any remainder.
     */
    private fun calculateItemWidth(itemsCountInRow: Int, itemMargin: Int, recyclerViewMargin: Int): Int {
        val width = resources.displayMetrics.widthPixels
        return (width - itemMargin * itemsCountInRow - recyclerViewMargin * 2) / itemsCountInRow
    }

    /**
     * A non-null selection is forwarded to the handler, and the sheet is dismissed either way.
     */
    private val stickersAdapter: StickerAdapter by lazy(LazyThreadSafetyMode.NONE) {
        StickerAdapter(repository) {
            if (it != null) stickerEffectHandler?.onStickerSelected(it)
            dismiss()
        }
    }

    private fun setupRecyclerView() {
        // The same count sets the item width and the span of full-width rows.
        val columnNumber = 4
        val gridRecyclerView = requireView().findViewById<RecyclerView>(EditorIds.editorStickersRecyclerView)

        val recyclerViewMargin = gridRecyclerView.context.resources.getDimensionPixelSize(Dimens.stickers_recycler_view_margin)
        val itemMargin = gridRecyclerView.context.resources.getDimensionPixelSize(Dimens.stickers_item_margin)
        val itemWidth = calculateItemWidth(columnNumber, itemMargin, recyclerViewMargin)

        stickersAdapter.itemSize = itemWidth
        gridRecyclerView.adapter = stickersAdapter

        val gridLayoutManager = GridLayoutManager(gridRecyclerView.context, columnNumber)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (stickersAdapter.getItemViewType(position)) {
                    // Items of view type 3 fill the whole row; every other item takes one cell.
                    3 -> gridLayoutManager.spanCount
                    else -> 1
                }
            }
        }
        gridRecyclerView.layoutManager = gridLayoutManager
        gridRecyclerView.addOnScrollListener(scrollListener)
        gridRecyclerView.addItemDecoration(
            OffsetItemDecoration(
                EdgeOffset(
                    recyclerViewMargin,
                    recyclerViewMargin,
                    recyclerViewMargin,
                    recyclerViewMargin
                )
            )
        )
        gridRecyclerView.itemAnimator = null
        // After 300 ms without typing, the grid and state views are cleared before loading for the
        // new text.
        requireView().findViewById<EditorSearchView>(EditorIds.editorStickersSearchView).setDebouncedTextListener(delay = 300) {
            stickersAdapter.submitList(emptyList())
            hideAllStates()
            viewModel.loadStickers(it)
        }

        requireView().findViewById<EditorSearchView>(EditorIds.editorStickersSearchView)
            .setOnDoneActionListener {
                @Suppress("DEPRECATION")
                val imm = context?.let(KeyboardUtils::getInputMethodManager)
                imm?.hideSoftInputFromWindow(view?.windowToken, 0)
                true
            }

        // Retry clears the state views and reloads for whatever text is currently in the search
        // field.
        requireView().findViewById<Button>(EditorIds.retryButton).setOnClickListener {
            hideAllStates()
            viewModel.loadStickers(requireView().findViewById<EditorSearchView>(EditorIds.editorStickersSearchView).getText())
        }
    }

    private fun observeViewModel() {
        // Each new list replaces the adapter contents and hides the state views, which also
        // re-enables error handling.
        viewModel.stickerState.toMediator().observe(viewLifecycleOwner) {
            stickersAdapter.submitList(it)
            hideAllStates()
        }
        viewModel.loadError.toMediator().observe(viewLifecycleOwner) {
            if (isUpdating) return@observe
            isUpdating = true
            // Invalid and Unknown both reveal the same no-connection view, Timeout shows a
            // snackbar, and Canceled shows the empty text.
            when (it) {
                is EditorError.Invalid -> showNoConnection()
                is EditorError.Unknown -> showConnectionError()
                is EditorError.Timeout -> showMessage()
                is EditorError.Canceled -> showEmptyState()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Sizing and recycler setup run on show, when the sheet view can be found in the dialog
        // and the fragment's view is available to requireView.
        dialog.setOnShowListener {
            val bottomSheet: View? = dialog.findViewById(EditorIds.bottomSheet)
            bottomSheet?.let {
                // Sheet height and peek height are both 90% of the screen height; for example, a
                // 2400 px screen gives 2160 px, so the sheet opens at full size.
                val peekHeight = (resources.displayMetrics.heightPixels * .9).toInt()
                it.setHeight(peekHeight)

                val behavior = BottomSheetBehavior.from(it)
                behavior.peekHeight = peekHeight
                bottomSheetBehavior = behavior
            }
            setupRecyclerView()
        }
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment takes priority over the host context. If neither implements the
        // handler, the field stays null after a log entry, and selections only dismiss the sheet.
        stickerEffectHandler = when {
            parentFragment is OnStickerEffectChangeHandler -> parentFragment as OnStickerEffectChangeHandler
            this.context is OnStickerEffectChangeHandler -> this.context as OnStickerEffectChangeHandler
            else -> {
                when(getContext()){
                    null -> Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                    else -> Log.wtf(javaClass.simpleName, "Can not get ${OnStickerEffectChangeHandler::class.java.simpleName} callback")
                }
                null
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(LayoutIds.dialog_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listeners stay attached for the view's lifetime and depend on requireView, so
        // onDestroyView must remove them.
        view.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(insetsListener)
        observeViewModel()
    }

    override fun onDestroyView() {
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        // Clearing the decor view listener keeps it from calling requireView after this view is
        // gone.
        activity?.window?.decorView?.setOnApplyWindowInsetsListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so a selection cannot reach a handler the fragment no longer belongs
        // to.
        stickerEffectHandler = null
    }

    private fun showEmptyState() {
        val emptyState = requireView().findViewById<TextView>(EditorIds.editorStickersNoStickers).apply {
            visibility = View.VISIBLE
        }
        // When the configured key still equals this placeholder text, the empty view explains that
        // the key is missing instead of keeping its default text.
        if (settingsStore.stickersApiKey == "<-- Paste Giphy key here to load gif images -->") {
            emptyState.text =
                getString(Strings.stickers_api_key_missing)
        }
    }

    private fun showNoConnection() {
        requireView().findViewById<View>(EditorIds.editorStickersNoConnection).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the other states, this is a transient snackbar, so hideAllStates has nothing to clear
     * for it.
     */
    private fun showMessage() {
        requireView().findViewById<LinearLayout>(EditorIds.stickersParentView).showSnackbarRes(
            Strings.stickers_loading_error
        )
    }

    private fun showConnectionError() {
        requireView().findViewById<View>(EditorIds.editorStickersNoConnection).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Both inline state views are hidden, and isUpdating is reset so the next error is shown
     * again.
     */
    private fun hideAllStates() {
        listOf(
            requireView().findViewById<View>(EditorIds.editorStickersNoConnection),
            requireView().findViewById<TextView>(EditorIds.editorStickersNoStickers)
        ).forEach {
            it.visibility = View.GONE
        }
        isUpdating = false
    }

    companion object {

        /**
         * Plain factory with no arguments; the dialog reads everything else from Koin and the view
         * model.
         */
        fun create() = StickersFragment()
    }
}
