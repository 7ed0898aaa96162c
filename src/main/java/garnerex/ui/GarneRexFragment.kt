/*
 * Shows a bottom-sheet dialog for browsing, previewing and picking audio tracks, driven by
 * GarneRexViewModel. The view model's LiveData streams feed the fragment: the type state is
 * dispatched through onStateChanged to the list status, title, search text and a downloaded track,
 * while progress, connection and one-shot events update single views. The track list joins
 * GarneRexAdapter and a LoadMoreAdapter footer, and adapter callbacks come back through
 * trackListener to the view model or to chooseTrack. Picking a track validates local ones, hands
 * the result to the OnMusicTrackHandler found in onAttach and dismisses. The footer adapter must
 * exist before observation starts, and views are wired only when the dialog is shown.
 */
package garnerex.ui

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.android.runWhenFragmentAtState
import app.android.toErrorMessage
import app.garnerex.ApiException
import app.garnerex.ChosenItem
import app.garnerex.ContentData
import app.garnerex.SourceType
import app.garnerex.TrackResult
import app.garnerex.GarneRexState
import app.belnoro.DurationTrackData
import app.belnoro.TrackSource
import app.extensions.visibility as animateVisibility
import app.extensions.visibilityInvisible as animateVisibilityInvisible
import app.extensions.getResourceIdFromAttr
import app.extensions.hideAndDisable
import app.extensions.showToastText
import app.extensions.removeAllItemDecorations
import app.extensions.setThrottledClickListener
import app.extensions.showInfoDialog
import app.extensions.showToastRes
import app.media.gallery.TrackValidationResult
import app.media2.ImageLoader
import app.trackdata.toTrackData
import garnerex.R
import com.fenriro.sdk.garnerex.ui.GarneRexArgs
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.ui.OnMusicTrackHandler
import com.fenriro.sdk.core.ui.widget.EditorSearchView
import com.fenriro.sdk.core.ui.widget.ThrobberView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class GarneRexFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to this fragment through Koin; all playback, paging, search and navigation decisions
     * live there.
     */
    private val viewModel: GarneRexViewModel by viewModel()
    /**
     * Resolved on first access with the activity's base context, so it must not be read before the
     * fragment is attached; only the track adapter uses it.
     */
    private val player: ImageLoader by inject {
        parametersOf(requireActivity().baseContext)
    }

    /**
     * Created in onViewCreated before observeViewModel runs, because updateStatus and setupViews
     * both touch it; reading it earlier throws.
     */
    private lateinit var trackFooterAdapter: LoadMoreAdapter
    /**
     * Set in onAttach and cleared in onDetach; while null, picking a track still dismisses the
     * sheet but delivers nothing.
     */
    private var trackHandler: OnMusicTrackHandler? = null

    /**
     * API 33 and later asks for READ_MEDIA_AUDIO; older releases fall back to
     * READ_EXTERNAL_STORAGE.
     */
    private val mediaPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    /**
     * Registered as a field initializer so registration happens before the fragment is created,
     * which the Activity Result API requires; the grant result is routed to onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> onPermissionResult(isGranted) }

    /**
     * Read lazily without locking because it is only touched on the main thread; newInstance
     * stores it, and a fragment built without it throws on first use.
     */
    private val args: GarneRexArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GarneRexArgs>(EXTRA_AUDIO_BROWSER_ARGS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }
    /**
     * Seek gestures pause playback, move it, then resume it; remote picks start a preview in the
     * view model, while local picks go straight to chooseTrack.
     */
    private val trackListener = object : GarneRexAdapter.TrackActionListener {
        override fun onSeekStarted() {
            viewModel.pausePlayback()
        }

        override fun onSeekStopped() {
            viewModel.resumePlayback()
        }

        override fun onSeekPositionChanged(position: Long) {
            viewModel.seekTo(position)
        }

        override fun onRemoteTrackSelected(data: ChosenItem.TrackItem) {
            viewModel.onTrackPlayRequest(data)
        }

        override fun onLocalTrackSelected(data: ChosenItem.TrackItem) {
            chooseTrack(data.track)
        }

        override fun onCategorySelected(data: ChosenItem.CategoryItem) {
            viewModel.onCategorySelected(data)
        }

        // The play button validates the track first and only then tells the view model to set it;
        // an invalid local track only shows a toast.
        override fun onTrackPlayClick(data: ChosenItem.TrackItem) {
            handleTrackClick(data.track) {
                viewModel.onTrackSet(data)
            }
        }

        // Passes the item to applyTrack without going through handleTrackClick.
        override fun onTrackCancelClick(data: ChosenItem.TrackItem) {
            viewModel.applyTrack(data)
        }
    }

    /**
     * Built on first use, which happens in setupViews or updateStatus; it takes the formatter,
     * validator and minimum duration that handleTrackClick also relies on.
     */
    private val trackDataAdapter: GarneRexAdapter by lazy(LazyThreadSafetyMode.NONE) {
        GarneRexAdapter(
            player,
            trackListener,
            viewModel.getDurationFormatter(),
            viewModel.getTrackDataValidator(),
            args.minTrackDurationMs,
        )
    }

    /**
     * Kept in one field so the same lambda is registered with the search view; every query change
     * goes straight to the view model.
     */
    private val searchTextListener: (String) -> Unit = { query: String ->
        viewModel.onSearchQueryChanged(query)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment implementing the callback wins over the host context; if neither
        // implements it, the failure is only logged and trackHandler stays null.
        when {
            parentFragment is OnMusicTrackHandler -> trackHandler =
                parentFragment as OnMusicTrackHandler

            this.context is OnMusicTrackHandler -> trackHandler = this.context as OnMusicTrackHandler

            this.context == null -> Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            else -> Log.wtf(javaClass.simpleName, "Can not get ${OnMusicTrackHandler::class.java.simpleName} callback")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creation fails with an exception when the view model reports the feature as disabled, so
        // the sheet cannot open in that case.
        if (viewModel.isFeatureEnabled().not()) {
            throw IllegalAccessException("Feature Audio Browser is not allowed in your plan")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(
            R.layout.audio_browser,
            container,
            false
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // A custom dialog subclass is needed so system back can be intercepted.
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            // Back does not call super, so it never dismisses by itself; it goes back through the
            // view model.
            override fun onBackPressed() {
                viewModel.onBack()
            }
        }
        // Sizing and view wiring wait for the show listener, because the bottom sheet container
        // only exists once the dialog is shown.
        dialog.setOnShowListener { onDialogShow(dialog, it) }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The footer's load-more callback asks the view model for the next page; it must be
        // created before observeViewModel can deliver a status.
        trackFooterAdapter = LoadMoreAdapter { viewModel.onLoadMore() }
        observeViewModel()
    }

    override fun onDetach() {
        super.onDetach()
        trackHandler = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The view model releases its resources before the dialog is torn down.
        viewModel.release()
        super.onDismiss(dialog)
    }

    override fun onPause() {
        // Playback is paused and resumed with the fragment, so previews stop while the sheet is
        // not in front.
        viewModel.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.resumePlayback()
    }

    /**
     * A granted permission goes straight to loading; when a rationale is due, a dialog explains it
     * first; otherwise the system prompt is launched and its answer arrives in onPermissionResult.
     */
    private fun checkPermissionAndLoad() {
        val context = requireContext()
        if (ContextCompat.checkSelfPermission(context, mediaPermission) == PackageManager.PERMISSION_GRANTED) {
            viewModel.requestRetry()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            requireActivity().shouldShowRequestPermissionRationale(mediaPermission)
        ) {
            showPermissionRationale()
        } else {
            permissionLauncher.launch(mediaPermission)
        }
    }

    // Local tracks are validated before use; invalid ones only show an error toast
    private fun handleTrackClick(track: DurationTrackData, onValid: (DurationTrackData) -> Unit) {
        // Remote tracks skip validation and count as ACCEPTABLE; local ones are checked against
        // the minimum duration from the arguments.
        val result = if (track.source == TrackSource.LOCAL) {
            viewModel.getTrackDataValidator().validate(track.uri, args.minTrackDurationMs)
        } else TrackValidationResult.ACCEPTABLE
        if (result != TrackValidationResult.ACCEPTABLE) {
            val context = requireContext()
            // When no message maps to the result, nothing is shown and the click is silently
            // dropped.
            result.toErrorMessage(context)?.let { message ->
                context.showToastText(message)
            }
        } else onValid.invoke(track)
    }

    /**
     * Track items match by track id, so a rebuilt item for the same track is still found; other
     * items match by equality. For example, a chosen track with id 7 at index 3 gives 3, while a
     * missing or null item gives 0, the top of the list.
     */
    private fun findTrackPosition(itemList: List<ChosenItem>, item: ChosenItem?): Int {
        val searchFunction = { listItem: ChosenItem ->
            if (listItem is ChosenItem.TrackItem && item is ChosenItem.TrackItem) {
                listItem.track.id == item.track.id
            } else listItem == item
        }
        return itemList.withIndex()
            .firstOrNull { searchFunction(it.value) }?.index
            ?: 0
    }

    private fun setupViews() {
        // Returns without wiring anything when the fragment is detached.
        val context = context ?: return
        requireView().apply {
            findViewById<RecyclerView>(R.id.garneRexTrackList).apply {
                layoutManager = LinearLayoutManager(context)
                // Footer rows come after all track rows, so an adapter position in the track
                // adapter is also the position in the RecyclerView.
                adapter = ConcatAdapter(trackDataAdapter, trackFooterAdapter)
            }

            // A debounce of 0L passes every text change through.
            findViewById<EditorSearchView>(R.id.garneRexTrackSearch).setDebouncedTextListener(0L, searchTextListener)

            findViewById<AppCompatImageView>(R.id.garneRexCloseView).setThrottledClickListener {
                // Goes through the dialog's overridden back, so the close icon and system back
                // both end in viewModel.onBack.
                dialog?.onBackPressed()
            }

            findViewById<AppCompatImageView>(R.id.garneRexLibraryView)
                .setThrottledClickListener { viewModel.onBack() }

            // Zero durations make item inserts, changes and removals apply without animation; the
            // safe cast skips this when another animator is set.
            findViewById<RecyclerView>(R.id.garneRexTrackList).apply {
                (itemAnimator as? SimpleItemAnimator)?.let { animator ->
                    animator.addDuration = 0
                    animator.changeDuration = 0
                    animator.removeDuration = 0
                }
            }

            findViewById<TextView>(R.id.garneRexCameraTrackResetBtn).apply {
                setThrottledClickListener { viewModel.onClearTrack() }
            }
            findViewById<Button>(R.id.garneRexConnectionErrorBtn).apply {
                setThrottledClickListener { viewModel.onRetryLoad() }
            }
        }
    }

    private fun observeViewModel() {
        with(viewModel) {
            // All observers are bound to the view lifecycle, so they stop when the view is
            // destroyed.
            getConnectionState().observe(viewLifecycleOwner) { updateInternetState(it) }
            getTypeState().observe(viewLifecycleOwner) { onStateChanged(it) }
            getProgress().observe(viewLifecycleOwner) { updatePlaybackPosition(it) }
            // Each event is consumed once; only a true value starts the permission check, which
            // leads to loading.
            getLoadingEvents().observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let {
                    if (it) checkPermissionAndLoad()
                }
            }
            // The flag is read once here, so the current-track row stays hidden unless the
            // arguments asked for it.
            if (args.observeActiveAudioTrack) {
                getCurrentTrack().observe(viewLifecycleOwner) { updateCameraTrack(it) }
            }
            getDelayedProgressEvents().observe(viewLifecycleOwner) { event ->
                event?.getContentIfNotHandled()?.let {
                    // Uses context? because the event can arrive while the fragment is no longer
                    // attached.
                    if (it) context?.showToastRes(R.string.audio_browser_loading_delayed)
                }
            }
        }
    }

    /**
     * A null track clears the title and hides the row.
     */
    private fun updateCameraTrack(data: TrackData?) {
        requireView().apply {
            findViewById<TextView>(R.id.garneRexCameraTrackTitle).text = data?.title
            findViewById<ConstraintLayout>(R.id.garneRexCameraTrackContainer).isVisible = data != null
        }
    }

    private fun updateInternetState(hasInternet: Boolean) {
        viewModel.setSearchVisible(hasInternet)
    }

    private fun onStateChanged(state: GarneRexState?) {
        // A null state closes the sheet.
        if (state == null) {
            dismiss()
            return
        }
        requireView().apply {
            // The close icon is drawn activated only for a track list that has no category.
            findViewById<AppCompatImageView>(R.id.garneRexCloseView).isActivated =
                state.contentData.let { it is ContentData.TracksData && it.category == null }
        }
        updateStatus(state.loadingStatus, state.contentData, state.lastChosenItem)
        updateTitle(state.contentData)
        updateSearchText(state.query)
        // A downloaded track in the state goes through the same validation and hand-off as a local
        // pick, which also dismisses.
        state.downloadedTrack?.let { chooseTrack(it) }
    }

    /**
     * Only the first playing track is updated. When none plays, the index is -1 and no view holder
     * is found; an off-screen holder is also skipped.
     */
    private fun updatePlaybackPosition(position: Long) {
        requireView().findViewById<RecyclerView>(R.id.garneRexTrackList)
            .findViewHolderForAdapterPosition(
                trackDataAdapter.currentList.indexOfFirst {
                    it is ChosenItem.TrackItem && it.isPlaying
                }
            )?.let { it as? GarneRexAdapter.TrackViewHolder }
            ?.setDownloadProgress(position)
    }

    // Sizes the bottom sheet to 70% of the screen height before the views are set up
    private fun onDialogShow(dialog: BottomSheetDialog, di: DialogInterface) {
        val bottomSheet: View? =
            dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet)
        if (bottomSheet != null) {
            // For example, a 2400-pixel-tall screen gives 1680 pixels.
            val height0pt7f = (bottomSheet.resources.displayMetrics.heightPixels * 0.7).toInt()
            bottomSheet.layoutParams.height = height0pt7f
            bottomSheet.requestLayout()
            // Peek height equals the sheet height, so the sheet opens at its full 70% height
            // instead of a partly collapsed one.
            BottomSheetBehavior.from(bottomSheet)
                .apply { peekHeight = height0pt7f }
        }
        // Runs on each show, so views are wired again if the dialog is shown again.
        setupViews()
    }

    private fun onPermissionResult(isGranted: Boolean) {
        // A denial closes the sheet only when the source is LOCAL; other sources stay open.
        if (isGranted) viewModel.requestRetry()
        else if (viewModel.getConfig() == SourceType.LOCAL) {
            dismiss()
        }
    }

    private fun updateTitle(content: ContentData) {
        val title: String
        val searchHintId: Int
        // Each content type picks the library icon visibility, a title that falls back to a string
        // resource when there is no category, and the search hint.
        when (content) {
            is ContentData.EmptyData -> {
                updateLibraryIcon(visible = false)
                title = getString(R.string.audio_browser_title_remote)
                searchHintId = R.string.audio_browser_search_hint
            }
            is ContentData.CategoriesData -> {
                updateLibraryIcon(visible = true)
                title = content.category?.title ?: getString(R.string.audio_browser_title_empty_category)
                searchHintId = R.string.audio_browser_search_hint
            }
            is ContentData.TracksData -> {
                updateLibraryIcon(visible = true)
                title = content.category?.title ?: getString(R.string.audio_browser_title_category)
                // Categories whose contents are not tracks get the subcategory hint; all others
                // get the category hint.
                searchHintId = if (content.category?.isNotTracks() == true)
                    R.string.audio_browser_search_hint_sub
                else
                    R.string.audio_browser_search_hint_category
            }
        }
        requireView()
            .findViewById<AppCompatTextView>(R.id.garneRexTitle)
            .text = title
        requireView()
            .findViewById<EditorSearchView>(R.id.garneRexTrackSearch)
            .setHint(getString(searchHintId))
    }

    private fun updateSearchText(query: String) {
        // Text is written only when it differs from the state's query, so an echo of the user's
        // own typing is not written back.
        requireView().findViewById<EditorSearchView>(R.id.garneRexTrackSearch)
            .takeIf { it.getText() != query }?.setText(query)
    }

    private fun updateStatus(
        status: TrackResult,
        content: ContentData,
        item: ChosenItem?,
    ) {
        // InProgress clears the list first; the success cases replace it; Error clears it and
        // shows an error view. The follow-up view changes run in the submitList commit callback,
        // after the list is applied.
        when (status) {
            is TrackResult.InProgress -> {
                trackDataAdapter.submitList(emptyList()) { showOfflineState(status) }
            }

            is TrackResult.SuccessLoadMore -> {
                trackDataAdapter.submitList(status.trackList) {
                    showEmptyState()
                }
            }

            is TrackResult.Success -> {
                val footerState = when {
                    // The footer offers loading more only when the list holds tracks and the
                    // content is not EmptyData; category lists keep it idle.
                    status.trackList.first() is ChosenItem.TrackItem && content !is ContentData.EmptyData -> LoadMoreState.Ready
                    else -> LoadMoreState.Idle
                }
                trackFooterAdapter.setLoadState(footerState)
                // Captured before submitList, because after the commit currentList already holds
                // the new list and the comparison in showTracks would be meaningless.
                val oldList = trackDataAdapter.currentList
                trackDataAdapter.submitList(status.trackList) {
                    showTracks(status, oldList, item)
                }
            }

            is TrackResult.Error -> {
                trackDataAdapter.submitList(emptyList())
                // Error clears both the list and the footer.
                trackFooterAdapter.setLoadState(LoadMoreState.Idle)
                showFooter(status.error)
            }
        }
    }

    private fun showOfflineState(status: TrackResult.InProgress) {
        // The commit callback can run after a delay, so the view changes go through
        // runWhenFragmentAtState with CREATED.
        runWhenFragmentAtState(Lifecycle.State.CREATED) {
            // A retry only swaps the retry button for a throbber and leaves the rest of the error
            // screen up.
            if (status.isRetry) {
                requireView().run {
                    findViewById<ThrobberView>(R.id.garneRexConnectionErrorProgressBar).isVisible =
                        true
                    findViewById<Button>(R.id.garneRexConnectionErrorBtn).isVisible = false
                }
            } else {
                requireView().run {
                    // A fresh load hides both error views, shows a loading footer and an inactive
                    // search field, and drops dividers until the new list decides on them.
                    findViewById<TextView>(R.id.errorView).animateVisibility(false)
                    findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).animateVisibility(false)
                    trackFooterAdapter.setLoadState(LoadMoreState.Loading)
                    findViewById<EditorSearchView>(R.id.garneRexTrackSearch).apply {
                        isVisible = true
                        isActivated = false
                    }
                    findViewById<RecyclerView>(R.id.garneRexTrackList).removeAllItemDecorations()
                }
            }
        }
    }

    private fun showEmptyState() {
        // Same reset as a fresh load, but the dividers from the current list are kept.
        runWhenFragmentAtState(Lifecycle.State.CREATED) {
            requireView().run {
                findViewById<TextView>(R.id.errorView).animateVisibility(false)
                findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).animateVisibility(false)
                trackFooterAdapter.setLoadState(LoadMoreState.Loading)
                findViewById<EditorSearchView>(R.id.garneRexTrackSearch).apply {
                    isVisible = true
                    isActivated = false
                }
            }
        }
    }

    private fun showTracks(
        status: TrackResult.Success,
        oldList: List<ChosenItem>,
        item: ChosenItem?
    ) {
        runWhenFragmentAtState(Lifecycle.State.CREATED) {
            requireView().run {
                findViewById<TextView>(R.id.errorView).animateVisibility(false)
                findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).animateVisibility(false)

                // The search field becomes active only once tracks or categories are shown.
                findViewById<EditorSearchView>(R.id.garneRexTrackSearch).apply {
                    isVisible = true
                    isActivated = true
                }
            }

            // The divider style follows the kind of the first row.
            updateDivider(status.trackList.first())

            // Scrolls back to the last chosen item when the list content changed
            if (status.trackList != oldList) {
                // Reads currentList, which now holds the committed new list, so the position
                // matches what is on screen.
                val position = findTrackPosition(trackDataAdapter.currentList, item)
                (requireView().findViewById<RecyclerView>(R.id.garneRexTrackList).layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(position, 0)
            }
        }
    }

    private fun showFooter(error: ApiException) {
        // A connection error shows the retry block and hides search; any other error shows its own
        // message and icon in the generic error view.
        if (error is ApiException.ConnectionError) {
            requireView().run {
                findViewById<TextView>(R.id.errorView).isVisible = false

                findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).animateVisibility(true)
                findViewById<Button>(R.id.garneRexConnectionErrorBtn).isVisible = true
                findViewById<ThrobberView>(R.id.garneRexConnectionErrorProgressBar).isVisible =
                    false

                findViewById<EditorSearchView>(R.id.garneRexTrackSearch).isVisible = false
            }
        } else {
            requireView().run {
                findViewById<LinearLayout>(R.id.garneRexConnectionErrorView).isVisible = false
                findViewById<TextView>(R.id.errorView).run {
                    animateVisibility(true)
                    setText(error.messageResId)
                    setCompoundDrawablesWithIntrinsicBounds(0, error.iconResId, 0, 0)
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled; allowing launches the system prompt, and refusing with a
     * LOCAL source leaves through the dialog's back, which ends in viewModel.onBack.
     */
    private fun showPermissionRationale() {
        val manager: FragmentManager = childFragmentManager
        val message = getString(R.string.permission_dialog_library_description_message)
        val button = getString(R.string.permission_dialog_allow)
        manager.showInfoDialog(
            msg = message,
            btnTitle = button,
            cancelable = false,
            onPositive = { permissionLauncher.launch(mediaPermission) },
            onNegative = {
                if (viewModel.getConfig() == SourceType.LOCAL) dialog?.onBackPressed()
            }
        )
    }

    private fun updateLibraryIcon(visible: Boolean) {
        requireView().findViewById<AppCompatImageView>(R.id.garneRexLibraryView).let { view ->
            if (viewModel.getConfig() == SourceType.REMOTE) {
                view.hideAndDisable()
            } else {
                view.animateVisibilityInvisible(visible)
            }
        }
    }

    private fun updateDivider(item: ChosenItem?) {
        val trackList = requireView().findViewById<RecyclerView>(R.id.garneRexTrackList)
        trackList.removeAllItemDecorations()
        // Track rows, categories with a parent and root categories each take a divider from a
        // theme attribute; any other row or null uses the default drawable.
        val dividerRes = when (item) {
            is ChosenItem.TrackItem -> requireContext().getResourceIdFromAttr(
                R.attr.garneRexDividerTrack
            )

            is ChosenItem.CategoryItem -> if (item.trackCategory.hasParent()) {
                requireContext().getResourceIdFromAttr(
                    R.attr.garneRexDividerCategory
                )
            } else {
                requireContext().getResourceIdFromAttr(
                    R.attr.garneRexDividerRoot
                )
            }
            else -> R.drawable.audio_browser_divider
        }
        // An attribute lookup that gives 0 adds no divider, and since decorations were already
        // removed, the list shows none.
        if (dividerRes != 0) {
            val context = requireContext()
            ResourcesCompat.getDrawable(context.resources, dividerRes, context.theme)?.let { drawable ->
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL).run {
                    setDrawable(drawable)
                    trackList.addItemDecoration(this)
                }
            }
        }

    }

    /**
     * Runs the same validation as a play click; a valid track is converted and handed to the host,
     * then the sheet closes.
     */
    private fun chooseTrack(track: DurationTrackData) {
        handleTrackClick(track) {
            trackHandler?.onTrackSelected(track.toTrackData())
            dismiss()
        }
    }

    companion object {
        private const val EXTRA_AUDIO_BROWSER_ARGS = "EXTRA_AUDIO_BROWSER_ARGS"

        /**
         * Stores the arguments under the key that the args property reads back.
         */
        fun newInstance(args: GarneRexArgs) =
            GarneRexFragment().apply {
                arguments = bundleOf(EXTRA_AUDIO_BROWSER_ARGS to args)
            }
    }
}
