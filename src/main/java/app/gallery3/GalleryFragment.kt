/*
 * Shows one media type's gallery items as a grid, and redraws it whenever the view model's result
 * changes: an empty message when there are none, the list otherwise. Taps on valid items either
 * select them through the pager callback or, after a short press animation, open a preview in the
 * activity. The preview reports back through a fragment result keyed by media type, and that
 * result can change the selection. A scroll listener asks the view model to validate the visible
 * range whenever scrolling stops or settles. The callback is resolved in onAttach and cleared in
 * onDetach, so every use of it tolerates null.
 */
package app.gallery3

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.columnCount
import app.extensions.addFragment
import app.extensions.showToastText
import app.extensions.toMediator
import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.gallery.VideoGalleryResource
import app.media.gallery.DurationFormatter
import app.media.gallery.ValidationResult
import app.media2.ImageLoader
import app.preview.PreviewFragment
import app.ui.BaseFragment
import com.fenriro.sdk.gallery.R
import com.fenriro.sdk.gallery.ui.GalleryArgs
import com.fenriro.sdk.gallery.ui.preview.PreviewArgs
import com.fenriro.sdk.gallery.ui.preview.PreviewResult
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

class GalleryFragment : BaseFragment(), MediaSelectionListener {

    private val viewModel by viewModel<GalleryViewModel>()
    private val mediaFormatter by inject<ImageLoader> { parametersOf(this) }
    private val durationFormatter by inject<DurationFormatter>(named("galleryDurationFormatter"))
    /**
     * Throws IllegalArgumentException when the bundle has no "GALLERY_ARGS" entry, so instances
     * must come from newInstance.
     */
    private val args by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GalleryArgs>("GALLERY_ARGS")
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }
    private val mediaType by lazy(LazyThreadSafetyMode.NONE) { args.galleryMediaType }
    /**
     * Looks the RecyclerView up on each access, so it only works while the view exists and the
     * adapter set in onViewCreated is still attached.
     */
    private val adapter get() = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).adapter as MediaSelectAdapter
    /**
     * The key includes the media type, so fragments for different types listen for different
     * preview results.
     */
    private val previewRequestKey get() = "PREVIEW_REQUEST_${args.galleryMediaType}"
    private val emptyMessage
        get() = when (args.galleryMediaType) {
            MediaSelectionType.VIDEO -> getString(R.string.gallery_empty_video_list)
            MediaSelectionType.IMAGE -> getString(R.string.gallery_empty_image_list)
            else -> getString(R.string.gallery_empty_media_list)
        }

    /**
     * A single instance is kept so onDestroyView can remove exactly the listener that
     * onViewCreated added.
     */
    private val scrollListener by lazy(LazyThreadSafetyMode.NONE) { GalleryScrollListener() }
    private var pagerCallback: GallerySelectionListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The column count comes from a theme attribute and also tells the view model how large to
        // make thumbnails.
        val columnsCount = requireActivity().columnCount(R.attr.galleryColumnCount)
        view.findViewById<RecyclerView>(R.id.galleryRecyclerView).apply {
            setLayoutManager(GridLayoutManager(context, columnsCount))
            adapter = createAdapter()
            addOnScrollListener(scrollListener)
        }
        viewModel.setThumbnailSize(columnsCount)
        observeViewState()
        // Registered after the view exists because the listener is bound to viewLifecycleOwner.
        registerPreviewResultListener()
    }

    private fun observeViewState() {
        viewModel.result.toMediator().observeWith(viewLifecycleOwner) {
            when (it) {
                is GalleryViewModel.GalleryResult.Empty -> showEmptyState()
                is GalleryViewModel.GalleryResult.Content -> {
                    showItems(it.isAlbumChanged, it.picturesList)
                }
            }
        }
    }

    private fun showEmptyState() {
        requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).isVisible = false
        requireView().findViewById<LinearLayout>(R.id.galleryEmptyView).isVisible = true
        requireView().findViewById<TextView>(R.id.galleryEmptyTitle).text = emptyMessage
        requireView().findViewById<TextView>(R.id.galleryEmptySubtitle).text = ""
    }

    /**
     * Before the new list is shown, any resources the view model reports as visible are deselected
     * in the pager callback.
     */
    private fun showItems(isAlbumChanged: Boolean, pictures: List<GalleryResource>) =
        with(viewModel) {
            visibleResources.takeIf { it.isNotEmpty() }?.let {
                pagerCallback?.clearSelections(it)
            }
            // Scrolling runs in the commit callback, so it happens after the diff has been applied
            // and not against the old list.
            adapter.submitList(pictures) { scrollToTopIfNeeded(isAlbumChanged) }
            requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView).isVisible = true
            requireView().findViewById<LinearLayout>(R.id.galleryEmptyView).isVisible = false
        }

    private fun scrollToTopIfNeeded(isAlbumChanged: Boolean) {
        if (isAlbumChanged) {
            scrollToTop()
        }
    }

    /**
     * Only VALID_FILE runs onValid. Broken or unsupported files show a toast, and a resource with
     * no validation result yet ignores the tap.
     */
    private fun onResourceClicked(resource: GalleryResource, onValid: (GalleryResource) -> Unit) {
        when (resource.validationResult) {
            ValidationResult.VALID_FILE -> onValid(resource)
            ValidationResult.BROKEN_FILE, ValidationResult.UNSUPPORTED_FORMAT ->
                context?.showToastText(getString(R.string.err_gallery_broken_file))
            null -> Unit
        }
    }

    /**
     * Runs two 150 ms phases: the view shrinks to the given scale, for example 0.95, then
     * doInTheMiddle runs, then it grows back to 1 and doOnEnd runs, about 300 ms in total.
     */
    private fun animateClick(view: View, scale: Float, doInTheMiddle: () -> Unit, doOnEnd: () -> Unit) {
        view.animate().run {
            setDuration(150L)
            scaleX(scale)
            scaleY(scale)
            withEndAction(object : Runnable {
                override fun run() {
                    doInTheMiddle.invoke()
                    view.animate().run {
                        setDuration(150L)
                        scaleX(1f)
                        scaleY(1f)
                        withEndAction { doOnEnd.invoke() }
                    }
                }
            })
        }
    }

    /**
     * The first lambda selects a tapped resource through the callback. The second opens a preview,
     * but only while the view model reports no preview available.
     */
    private fun createAdapter(): RecyclerView.Adapter<*> {
        return MediaSelectAdapter(mediaFormatter,
            durationFormatter,
            { onResourceClicked(it) { resource -> pagerCallback?.selectMedia(resource) } },
            { view, resource ->
                if (!viewModel.isPreviewAvailable()) {
                    // Stops any running preview before animating. The preview is opened at the end
                    // of the animation, using the view's on-screen position and the resource's
                    // current selection state.
                    onResourceClicked(resource) { clicked ->
                        viewModel.stopPreview()
                        // Animate preview click
                        animateClick(view, 0.95f,
                            doInTheMiddle = { viewModel.vibrate() },
                            doOnEnd = {
                                val location = IntArray(2)
                                view.getLocationOnScreen(location)
                                openPreview(PreviewArgs(previewRequestKey,
                                    pagerCallback?.isSelected(clicked) ?: false,
                                    resource.contentUri,
                                    viewModel.getResourceSize(resource),
                                    resource is VideoGalleryResource,
                                    Rect(location[0], location[1], view.width, view.height)))
                            })
                    }
                }
            }
        )
    }

    /**
     * The as? cast makes this do nothing if the layout manager is not a GridLayoutManager. An
     * offset of 0 puts item 0 flush with the top.
     */
    private fun scrollToTop() {
        with(requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)) {
            (layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
        }
    }

    private fun openPreview(args: PreviewArgs) =
        requireActivity().supportFragmentManager.addFragment(PreviewFragment.newInstance(args), "PreviewFragment", R.id.previewContainer, true)

    /**
     * Once saved state is restored, the radio state of the children that are already laid out is
     * redrawn.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        refreshThumbs()
    }

    private fun refreshThumbs() =
        updateVisibleThumbs()

    private fun updateVisibleThumbs() {
        adapter.selectionMode = true
        val rv = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for the manager set in
        // onViewCreated.
        val lm = rv.layoutManager as LinearLayoutManager
        for (i in 0 until rv.childCount) {
            val view = rv.getChildAt(i) ?: continue
            (rv.getChildViewHolder(view) as? MediaSelectAdapter.MediaViewHolder)?.also { holder ->
                val itemPosition = lm.getPosition(view)
                // A child can be laid out but lie outside the visible range. For example, with
                // visible positions 10 to 21, a child at 22 is closable.
                val isClosable = itemPosition < lm.findFirstVisibleItemPosition() || itemPosition > lm.findLastVisibleItemPosition()
                holder.updateRadioState(true, isClosable)
            }
        }
    }

    /**
     * Runs before super so requireView still returns the view. Removing the listener and the
     * adapter lets the view drop them.
     */
    override fun onDestroyView() {
        val rv = requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)
        rv.removeOnScrollListener(scrollListener)
        rv.adapter = null

        super.onDestroyView()
    }

    private fun registerPreviewResultListener() {
        // Uses the activity's fragment manager because PreviewFragment is added there, and it
        // stops listening when this view is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(previewRequestKey, viewLifecycleOwner) { _, bundle ->
            onPreviewResult(bundle)
        }
    }

    /**
     * Only results with selectionChanged act. The resource is matched by content URI, and nothing
     * happens if no resource matches.
     */
    private fun onPreviewResult(bundle: Bundle) {
        bundle.getParcelable<PreviewResult>("KEY_PREVIEW_RESULT")?.also { result ->
            if (result.selectionChanged) {
                viewModel.resources.find { it.contentUri == result.uri }?.also { resource ->
                    pagerCallback?.selectMedia(resource)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment that implements the listener wins over the host context. If neither
        // does, the failure is logged and the callback stays null.
        pagerCallback = when {
            parentFragment is GallerySelectionListener -> parentFragment as GallerySelectionListener
            this.context is GallerySelectionListener -> this.context as GallerySelectionListener
            this.context == null -> {
                Log.wtf(this::class.java.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(this::class.java.simpleName, "Can not get ${GallerySelectionListener::class.java.simpleName} callback")
                null
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        pagerCallback = null
    }

    override val layoutId: Int get() = R.layout.gallery_fragment

    override val insetsTargets: Sequence<View> get() = sequenceOf()

    /**
     * Reading this has a side effect: when the adapter has a selection, the callback is asked to
     * clear it, and the result is true either way.
     */
    override val isSelectionEnabled: Boolean get() =
        when {
            viewModel.isPreviewAvailable() -> true
            adapter.hasSelection() -> pagerCallback?.clearSelections()?.let { true } ?: true
            else -> false
        }

    override fun updateSelection(selectedItems: List<IndexedMedia>) {
        adapter.setSelectedItems(selectedItems)
    }

    /**
     * The bottom padding is the top padding plus the count, so a top padding of 8 and 3 selected
     * items give 11.
     */
    override fun onSelectionCountChanged(count: Int) {
        with(requireView().findViewById<RecyclerView>(R.id.galleryRecyclerView)) {
            updatePadding(bottom = paddingTop + count)
        }
    }

    /**
     * Reloads the list for the chosen album with the mode and media type from the arguments, and
     * the new result then arrives through observeViewState.
     */
    override fun onMediaClicked(selectedAlbum: GalleryAlbum) {
        viewModel.loadMedia(args.mode, mediaType, selectedAlbum)
    }

    override fun onResume() {
        super.onResume()
        // Notifies the callback each time this page resumes.
        pagerCallback?.dispatchEvent(this)
    }

    private inner class GalleryScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Starts as DRAGGING so that the first change to IDLE or SETTLING is not treated as a
         * repeat.
         */
        private var scrollState = RecyclerView.SCROLL_STATE_DRAGGING

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Repeated reports of the same state are ignored, so each range is validated once per
            // change.
            if (newState == scrollState) {
                return
            }
            scrollState = newState
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE || scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                val llm = (recyclerView.layoutManager as GridLayoutManager)
                val indexRange = IntRange(llm.findFirstVisibleItemPosition(), llm.findLastVisibleItemPosition())
                // The layout manager returns -1 when nothing is visible, for example with an empty
                // list. For visible positions 0 to 11, validateResources receives 0..11.
                if (indexRange.first != -1 && indexRange.last != -1) {
                    viewModel.validateResources(indexRange)
                }
            }
        }
    }

    companion object {
        fun newInstance(args: GalleryArgs) = GalleryFragment().apply {
            arguments = bundleOf("GALLERY_ARGS" to args)
        }
    }

}
