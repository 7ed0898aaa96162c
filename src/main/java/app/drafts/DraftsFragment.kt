/*
 * Shows the user's drafts in a grid and routes taps back out. The adapter is built lazily from the
 * injected image loader, duration formatter and label formatter, and its item and options
 * callbacks forward to the view model. onViewCreated sets up the grid, then subscribes to two
 * view-model streams: the draft list, which fills the adapter and switches the empty message on or
 * off, and one-shot draft states, which either open a removal dialog or hand a draft to
 * resultHandler. resultHandler is resolved in onAttach and cleared in onDetach.
 */
package app.drafts

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alert.AlertShower
import app.editor.DayLabelFormatter
import app.extensions.setThrottledClickListener
import app.extensions.toMediator
import app.media.gallery.DraftConsumer
import app.media.gallery.DurationFormatter
import app.media2.DialogAction
import app.media2.ImageLoader
import app.resources.R
import app.ui.BaseFragment
import com.fenriro.sdk.core.data.Draft
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.lang.ref.WeakReference

class DraftsFragment : BaseFragment() {

    private val repository: ImageLoader by inject { parametersOf(requireActivity()) }

    private val dialogManager: AlertShower by inject()

    private val viewModel: DraftsViewModel by viewModel()

    private val settings: DurationFormatter by inject(named("draftDurationFormatter"))

    private val draftsList: DayLabelFormatter by inject()

    /**
     * Receives drafts from the DraftMenuRequested state; while it is null, the safe call silently
     * drops those events.
     */
    var resultHandler: DraftConsumer? = null
        private set

    /**
     * Built on first access and kept for the fragment's whole life, across view re-creations; NONE
     * skips locking, so it must only be touched from the main thread.
     */
    private val adapter: DraftsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        DraftsAdapter(
            imageLoader = repository,
            durationFormatter = settings,
            draftNameProvider = draftsList,
            onItemClicked = ::onDraftClicked,
            onOptionsClicked = ::onDraftOptionsClicked
        )
    }

    companion object {

        fun create(): DraftsFragment = DraftsFragment()
    }

    /**
     * Looked up again on every access, so it works only while a view exists, because requireView
     * throws otherwise.
     */
    private val draftsRecyclerView get() = requireView().findViewById<RecyclerView>(R.id.draftsRecyclerView)

    private fun setupViews() {
        val draftsBackView = requireView().findViewById<View>(R.id.draftsBackView)

        draftsBackView.setThrottledClickListener { activity?.onBackPressed() }

        draftsRecyclerView.run {
            // Span count is screen width divided by column width using integer division, e.g. 1080
            // px over 340 px gives 3 columns.
            layoutManager = GridLayoutManager(context, resources.displayMetrics.widthPixels / resources.getDimensionPixelSize(R.dimen.editor_drafts_column_width))
            adapter = this@DraftsFragment.adapter
        }
    }

    private fun observeViewModel() {

        // Each emission carries the whole list; both visibilities are recomputed from it, so
        // exactly one of the empty text and the grid is shown.
        viewModel.drafts().toMediator().observeWith(viewLifecycleOwner) { drafts ->
            adapter.submitList(drafts)
            val draftsEmptyDescriptionView = requireView().findViewById<View>(R.id.draftsEmptyDescriptionView)

            draftsEmptyDescriptionView.visibility = if (drafts.isEmpty()) View.VISIBLE else View.GONE
            draftsRecyclerView.visibility = if (drafts.isEmpty()) View.GONE else View.VISIBLE
        }

        viewModel.draftState().toMediator().observe(viewLifecycleOwner, Observer {
            // Null wrappers, and wrappers for which getContentIfNotHandled gives null, end the
            // callback without any action.
            val draftState = it?.getContentIfNotHandled() ?: return@Observer

            when (draftState) {
                is DraftsViewModel.DraftState.DraftSelected -> {
                    showRemoveConfirmation(draftState.draft)
                }
                is DraftsViewModel.DraftState.DraftMenuRequested -> {
                    resultHandler?.consume(draftState.draft)
                }
            }
        })
    }

    private fun showRemoveConfirmation(draft: Draft) {
        // Only the positive action removes the draft; the negative one just logs. The dialog is
        // shown on childFragmentManager.
        dialogManager.show(
            contextRef = WeakReference(requireContext()),
            childFragmentManager,
            alertType = DialogAction.REMOVE,
            doOnPositive = {
                Log.d("DraftsFragment", "Remove draft: $draft")
                viewModel.removeDraft(draft)
            },
            doOnNegative = {
                Log.d("DraftsFragment", "Cancel draft removal: $draft")
            }
        )
    }

    private fun onDraftClicked(draft: Draft) {
        Log.d("DraftsFragment", "Draft clicked: $draft")
        viewModel.onDraftClicked(draft)
    }

    private fun onDraftOptionsClicked(draft: Draft, view: View) {

        Log.d("DraftsFragment", "Draft options clicked: $draft")

        // Anchors a popup at the tapped options view; the first action reuses the plain click path
        // and the second calls onDraftOptionTwo.
        viewModel.popupFactory().createPopup(requireView(), view, {
            viewModel.onDraftClicked(draft)
        }, {
            viewModel.onDraftOptionTwo(draft)
        })
    }

    override val layoutId: Int = R.layout.editor_drafts

    override val insetsTargets: Sequence<View> get() = sequenceOf(requireView().findViewById(R.id.draftsTitle))

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Tries the parent fragment first, then the host context; if neither implements
        // DraftConsumer, it logs with wtf and leaves the handler null.
        resultHandler = parentFragment as? DraftConsumer
            ?: this.context as? DraftConsumer
                    ?: if (this.context == null) {
                        Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                        null
                    } else {
                        Log.wtf(javaClass.simpleName, "Can not get ${DraftConsumer::class.java.simpleName} callback")
                        null
                    }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unhooks the adapter, which outlives the view, so that it no longer stays attached to the
        // destroyed RecyclerView.
        draftsRecyclerView.adapter = null
    }

    override fun onDetach() {
        super.onDetach()

        // Drops the host callback so that no consumer is held or called after the fragment leaves
        // its host.
        resultHandler = null
    }
}
