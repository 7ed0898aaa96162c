/*
 * Bottom sheet that lists, in a two-column grid, the interaction kinds the editor's feature config
 * allows. A tapped kind goes to the shared EditorViewModel and the sheet closes. Once the view
 * exists, the close button and grid are wired. When the dialog shows, the sheet is sized to its
 * measured content and the peek height is set to match, so it opens at full height. Closing by the
 * button and cancelling both notify the editor fragment through isBackHandled.
 */
package app.interactions

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor.PollType
import app.effects.EdgeOffset
import app.effects.OffsetItemDecoration
import app.ui.util.findEditorFragment
import app.ui.util.setHeight
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import editor.EditorViewModel
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import resources.Dimens
import resources.EditorIds
import resources.LayoutIds

class InteractionsBottomSheet : BottomSheetDialogFragment() {

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val viewModel: EditorViewModel by activityViewModel()

    /**
     * These lazies read resources, so they must first be touched after the fragment is attached;
     * NONE skips locking, which assumes access from one thread.
     */
    private val headerSpacing: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(Dimens.interactionsHeaderSpacing)
    }

    private val contentSpacing: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(Dimens.interactionsContentSpacing)
    }

    private val gridSpacing: Int by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(Dimens.interactionsGridSpacing)
    }

    /**
     * Builds the list in the fixed order Poll, Interest, Quiz, Question, keeping only the kinds
     * the config supports.
     */
    private val interactionsAdapter: InteractionsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        val interactions = mutableListOf<PollType>()

        if (viewModel.getEditorFeatureConfig().supportsInteractionPoll) {
            interactions.add(PollType.POLL)
        }
        if (viewModel.getEditorFeatureConfig().supportsInteractionInterest) {
            interactions.add(PollType.INTEREST)
        }
        if (viewModel.getEditorFeatureConfig().supportsInteractionQuiz) {
            interactions.add(PollType.QUIZ)
        }
        if (viewModel.getEditorFeatureConfig().supportsInteractionQuestion) {
            interactions.add(PollType.QUESTION)
        }

        // Tiles are sized with contentSpacing as item margin and gridSpacing as view margin; e.g.
        // a 1080 px screen with 16 and 8 gives (1080 - 32 - 16) / 2 = 516 px squares.
        InteractionsAdapter(
            computeItemWidth(contentSpacing, gridSpacing),
            interactions
        ) {
            // The selection goes to the activity-scoped view model, so the editor still gets it
            // after this sheet is dismissed.
            viewModel.selectInteraction(it)
            dismiss()
        }
    }

    // Width of one item in the two-column grid
    private fun computeItemWidth(itemMargin: Int, viewMargin: Int) =
        (resources.displayMetrics.widthPixels - itemMargin * 2 - viewMargin * 2) / 2

    /**
     * Adds the title and description heights to the top, title and bottom paddings, plus the grid
     * height and header spacing when any interaction is supported. It reads measured heights, so
     * it only gives real values after layout, which is why it runs from the show listener.
     */
    private fun computeSheetHeight(): Int {
        var height = requireView().findViewById<TextView>(EditorIds.editorInteractionsTitle).measuredHeight +
                requireView().findViewById<TextView>(EditorIds.editorInteractionsDescription).measuredHeight +
                resources.getDimensionPixelSize(Dimens.interactionsSheetPaddingTop) +
                resources.getDimensionPixelSize(Dimens.interactionsTitleSpacing) +
                resources.getDimensionPixelSize(Dimens.interactionsSheetPaddingBottom)

        if (viewModel.getEditorFeatureConfig().hasAnyInteraction) {
            height += requireView().findViewById<RecyclerView>(EditorIds.editorInteractionsRecyclerView).measuredHeight +
                    headerSpacing
        }

        return height
    }

    private fun dismissSheet() {
        val manager = requireActivity().supportFragmentManager
        // The editor fragment is told first; if none is found, the sheet still closes.
        manager.findEditorFragment()?.isBackHandled()
        dismiss()
    }

    private fun setupRecycler() {
        requireView().findViewById<ImageView>(EditorIds.editorInteractionsCloseButton).setOnClickListener {
            dismissSheet()
        }

        requireView().findViewById<RecyclerView>(EditorIds.editorInteractionsRecyclerView).apply {
            // Hidden grids are also left out of computeSheetHeight, so both places must use the
            // same hasAnyInteraction check.
            visibility = if (viewModel.getEditorFeatureConfig().hasAnyInteraction) View.VISIBLE else View.GONE

            if(visibility == View.VISIBLE) {
                val offset = EdgeOffset(left = contentSpacing, top = contentSpacing,
                    right = contentSpacing, bottom = contentSpacing)
                // Each item gets contentSpacing on all four sides.
                addItemDecoration(OffsetItemDecoration(offset))

                layoutManager = GridLayoutManager(
                    context, 2
                )
                // The first access builds the lazy adapter, which reads the feature config.
                adapter = interactionsAdapter
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is null when the fragment is not shown as a dialog, and then nothing here is set
        // up, including the grid and close button.
        dialog?.apply {
            setupRecycler()
            setOnShowListener {
                val sheet = findViewById<View>(EditorIds.designBottomSheet)
                if (sheet != null) {
                    val height: Int = computeSheetHeight()
                    // Height and peek height are both set to the content height, so the collapsed
                    // state shows the whole sheet.
                    sheet.setHeight(height)
                    BottomSheetBehavior.from(sheet).run {
                        peekHeight = height
                        bottomSheetBehavior = this
                    }
                }

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.bottomSheetInteractions, container, false)
    }

    override fun onCancel(dialog: DialogInterface) {
        // A cancel, such as back or a tap outside, notifies the editor fragment the same way the
        // close button does.
        requireActivity().supportFragmentManager.findEditorFragment()?.isBackHandled()
        super.onCancel(dialog)
    }

    companion object {
        /**
         * Creates a new instance of this bottom sheet.
         */
        fun newInstance(): InteractionsBottomSheet = InteractionsBottomSheet()
    }
}
