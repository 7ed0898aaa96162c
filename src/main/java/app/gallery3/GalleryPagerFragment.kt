/*
 * Hosts a media picker made of a ViewPager2 with one page per supported media type and an albums
 * panel that slides over the content. Selection state lives in GalleryPagerViewModel. Pages
 * register through dispatchEvent: the latest one becomes the current page through a weak
 * reference, and every registered page also goes into a strong set that is told about album
 * changes. LiveData observers push albums, the chosen album and indexed selections into the album
 * list, the title, the counter and the current page. Chosen content URIs, or an empty list on
 * back, go to a UriBatchListener resolved in onAttach. Selections are saved in onPause and
 * restored in onStart.
 */
package app.gallery3

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.extensions.getResourceIdFromAttr
import app.extensions.hasPermissions
import app.extensions.storagePermissions
import app.extensions.playTogether
import app.extensions.setThrottledClickListener
import app.extensions.showToastText
import app.extensions.slideIn
import app.extensions.slideOut
import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import app.media2.ImageLoader
import app.resources.R
import app.ui.BaseFragment
import app.media.gallery.UriBatchListener
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.ui.GalleryPagerArgs
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import gallery.albums.AlbumAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.inject

internal class GalleryPagerFragment : BaseFragment(), GallerySelectionListener {

    companion object Factory {
        private const val EXTRA_ARGUMENTS = "EXTRA_ARGUMENTS"
        /**
         * The args are stored in the fragment's arguments bundle, so they are read back from that
         * bundle whenever the fragment is created again.
         */
        fun newInstance(args: GalleryPagerArgs) = GalleryPagerFragment().apply {
            arguments = bundleOf(
                EXTRA_ARGUMENTS to args
            )
        }
    }

    /**
     * Unsynchronized lazy read of the parcelable args; it throws IllegalArgumentException if the
     * bundle lacks them, so it must not be read before arguments are set.
     */
    private val args: GalleryPagerArgs by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<GalleryPagerArgs>(EXTRA_ARGUMENTS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }
    private val viewModel: GalleryPagerViewModel by viewModel()

    /**
     * parametersOf(this) passes this fragment to the injected ImageLoader's definition.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Assigned only in onAttach and nulled in onDestroy, so calls made through it after destroy
     * are skipped by the safe calls.
     */
    var resultHandler: UriBatchListener? = null
        private set

    /**
     * Weak reference to the page that called dispatchEvent last; getCurrentPage returns null once
     * that page has been collected or before any page has registered.
     */
    private var currentPageRef: WeakReference<MediaSelectionListener>? = null

    /**
     * Insertion-ordered and free of duplicates, so a page that registers twice is notified once;
     * these are strong references held until onDestroy.
     */
    private val listeners: MutableSet<MediaSelectionListener> = LinkedHashSet()

    private fun getAllMediaTitle() = getString(R.string.gallery_album_all_media)

    private fun getMediaTitle(type: MediaType) = when (type) {
        MediaType.Image -> getString(R.string.gallery_title_image)
        MediaType.Video -> getString(R.string.gallery_title_video)
        else -> throw IllegalArgumentException("Unknown MediaType for Gallery")
    }

    /**
     * Created enabled and registered in onAttach, so it handles back presses for as long as it
     * stays enabled.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val albumsParent: FrameLayout = requireView().findViewById(R.id.albumsParentView)
            if (albumsParent.isVisible) {
                // An open albums panel is closed first; showAlbums is the method that slides the
                // panel out.
                showAlbums()
            } else {
                // A null current page gives null == false, which is false, so this branch runs
                // only when a live page reports selection disabled; the callback then turns itself
                // off and reports an empty URI list.
                if (getCurrentPage()?.isSelectionEnabled == false) {
                    isEnabled = false
                    resultHandler?.onUrisBatchSelected(args.mode, emptyList())
                }
            }
            // Runs after either branch, so every handled back press drops the saved selections.
            viewModel.clearSavedSelections()
        }
    }

    /**
     * The sequence handed to BaseFragment names only the title container.
     */
    override val insetsTargets: Sequence<View> get() = sequenceOf(
        requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
    )

    override val layoutId get() = R.layout.fragment_gallery_pager

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked before the host context, so a listening parent wins over
        // a listening activity; if neither implements UriBatchListener, the handler stays null and
        // results are silently dropped.
        resultHandler = when {
            parentFragment is UriBatchListener -> parentFragment as UriBatchListener
            getContext() is UriBatchListener -> getContext() as UriBatchListener
            getContext() == null -> {
                Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                null
            }
            else -> {
                Log.wtf(
                    javaClass.simpleName,
                    "Can not get ${UriBatchListener::class.java.simpleName} callback"
                )
                null
            }
        }
        // Registered with this fragment as lifecycle owner, so the dispatcher removes the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback
        )
    }

    override fun selectMedia(item: GalleryResource) {
        viewModel.toggleSelection(item)
    }

    override fun onDestroyView() {
        // Both adapters are detached before super runs, while requireView still returns the view.
        requireView().findViewById<ViewPager2>(R.id.galleryPager).adapter = null
        requireView().findViewById<RecyclerView>(R.id.albumsRecyclerView).adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        resultHandler = null
        // Drops the strong references to the registered pages.
        listeners.clear()
    }

    override fun onPause() {
        // The view model stores the current selection before the fragment pauses; onStart restores
        // it.
        viewModel.saveSelections()
        super.onPause()
    }

    override fun clearSelections(items: List<GalleryResource>?) {
        viewModel.clearSelections(items)
    }

    override fun onStart() {
        super.onStart()
        val requiredPermissions = storagePermissions
        // Without storage permissions the activity's fragment back stack is popped instead of
        // loading media.
        if (requireActivity().hasPermissions(requiredPermissions)) {
            viewModel.prepareMediaData(getAllMediaTitle())
        } else {
            requireActivity().supportFragmentManager.popBackStack()
        }
        // Runs whether or not permissions were granted.
        viewModel.restoreSelections()
    }

    override fun isSelected(item: GalleryResource): Boolean {
        return viewModel.isItemSelected(item)
    }

    /**
     * Called by a page when it becomes active. It replays the selected album, the height of the
     * bottom bar and the indexed selections into that page, so a page created late starts in sync.
     */
    override fun dispatchEvent(fragment: MediaSelectionListener) {
        listeners.add(fragment)
        currentPageRef = WeakReference(fragment)
        viewModel.selectedAlbumLive.value?.let {
            getCurrentPage()?.onMediaClicked(it)
        }
        val includedNext = requireView()
            .findViewById<ViewGroup>(R.id.galleryNextParentView)
        // If the bar already has a valid layout, its height is read at once; otherwise a one-shot
        // listener removes itself on the first layout pass and then reports the height.
        if (includedNext.isLaidOut && !includedNext.isLayoutRequested) {
            getCurrentPage()?.onSelectionCountChanged(includedNext.height)
        } else {
            includedNext.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    includedNext.removeOnLayoutChangeListener(this)
                    getCurrentPage()?.onSelectionCountChanged(includedNext.height)
                }
            })
        }

        viewModel.selectedItemsWithIndexLive.value?.let {
            getCurrentPage()?.updateSelection(it)
        }
    }

    private fun getCurrentPage() = currentPageRef?.get()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPager()
        requireView().findViewById<AppCompatImageView>(R.id.galleryBackView).also {
            it.setThrottledClickListener {
                activity?.onBackPressed()
            }
        }
        requireView().findViewById<TextView>(R.id.galleryNextButtonView).also {
            it.setThrottledClickListener {
                // A tap is ignored while the view model reports that a preview is available.
                if (viewModel.isPreviewAvailable()) return@setThrottledClickListener
                val items = viewModel.selectedItems
                // With minItems 2 and one item selected, the plural text for 2 is formatted with 2
                // and shown as a toast; with enough items the content URIs go to the handler in
                // the order of selectedItems.
                if (items.size < args.minItems) {
                    val message = String.format(
                        resources.getQuantityText(R.plurals.min_items_required, args.minItems)
                            .toString(),
                        args.minItems
                    )
                    requireContext().showToastText(message)
                } else {
                    resultHandler?.onUrisBatchSelected(args.mode, items.map { it.contentUri })
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer).also {
            it.setThrottledClickListener { toggleAlbumsState() }
        }
        setupAlbums()
        observeViewModel()
        adjustTitleMargin()
    }

    /**
     * Null when the pager has no adapter or the adapter is another type.
     */
    private fun getPagerAdapter() = requireView()
        .findViewById<ViewPager2>(R.id.galleryPager).adapter as? GalleryPagerAdapter

    /**
     * Uses view rather than requireView, so it returns null after the view is gone.
     */
    private fun getAlbumsAdapter() = view
        ?.findViewById<RecyclerView>(R.id.albumsRecyclerView)?.adapter as? AlbumAdapter

    /**
     * Only the current page receives the new indexed selection; the counter and the button states
     * are then recomputed.
     */
    private fun onItemsChanged(items: List<IndexedMedia>) {
        getCurrentPage()?.updateSelection(items)
        updateSelectionState()
    }

    private fun onAlbumsChanged(albums: List<GalleryAlbum>) {
        getAlbumsAdapter()?.submitList(albums)
    }

    /**
     * Every registered page is notified of the album, not only the current one.
     */
    private fun onAlbumTitleChanged(album: GalleryAlbum) {
        requireView().findViewById<TextView>(R.id.galleryTitleView).text = album.title
        for (listener in listeners) {
            listener.onMediaClicked(album)
        }
    }


    private fun updateSelectionState() {
        val selectedItems = viewModel.selectedItems
        val count = selectedItems.size

        // all on an empty list is true, so zero selections yield VIDEO; updateCounter ignores the
        // type when the count is 0.
        val type = when {
            selectedItems.all { it is VideoGalleryResource } -> MediaSelectionType.VIDEO
            selectedItems.all { it is ImageGalleryResource } -> MediaSelectionType.IMAGE
            else -> MediaSelectionType.MIX
        }

        updateCounter(count, type)
        // With minItems 0 both buttons are always activated; with minItems 3 they activate only
        // from the third selection on.
        val isEnabled = count >= args.minItems
        setNextActivated(isEnabled)
        setBackActivated(isEnabled)
    }


    private fun setupPager() {
        // Video is added before Image, so with both supported the video page is at position 0 and
        // the tab titles follow this order.
        val availableTypes = mutableListOf<MediaType>()
        if (args.supportsVideo) availableTypes.add(MediaType.Video)
        if (args.supportsImage) availableTypes.add(MediaType.Image)

        requireView().findViewById<ViewPager2>(R.id.galleryPager).apply {
            adapter = GalleryPagerAdapter(
                args.mode,
                childFragmentManager,
                viewLifecycleOwner.lifecycle,
                availableTypes.toList()
            )
        }

        setupTabColors()
        setupTabs()
        requireView().findViewById<TabLayout>(R.id.galleryTabs).apply {
            // Tabs are shown only when both media types are supported.
            isVisible = args.supportsVideo && args.supportsImage
        }
    }

    /**
     * Colors are applied only when the attribute resolves to a non-null color state list.
     */
    private fun setupTabColors() {
        requireContext().getResourceIdFromAttr(R.attr.galleryTabTextColor)
            .let {
                ContextCompat.getColorStateList(requireContext(), it)
            }?.also { colors ->
                requireView().findViewById<TabLayout>(R.id.galleryTabs).apply {
                    setTabTextColors(colors)
                }
            }
    }

    /**
     * Tab titles are read from the adapter's mediaTypes by position; without a GalleryPagerAdapter
     * a tab gets empty text, and a type other than Image or Video makes getMediaTitle throw.
     */
    private fun setupTabs() {
        TabLayoutMediator(
            requireView().findViewById(R.id.galleryTabs),
            requireView().findViewById(R.id.galleryPager)
        ) { tab, position ->
            val mediaTypes = getPagerAdapter()?.mediaTypes
            val title = if (mediaTypes != null) {
                getMediaTitle(mediaTypes[position])
            } else {
                ""
            }
            tab.text = title
        }.attach()
    }

    private fun setupAlbums() {
        // The albums layout is attached into the content container here, and the lookups below
        // depend on it being there.
        layoutInflater.inflate(
            R.layout.gallery_albums,
            requireView().findViewById<ViewGroup>(R.id.galleryContentContainer), true
        )
        val parent: FrameLayout = requireView().findViewById(R.id.albumsParentView)
        // The albums panel starts shifted up by its own height
        if (parent.isLaidOut && !parent.isLayoutRequested) {
            // A panel measured at 600 px gets translationY -600, placing it fully above its
            // laid-out position.
            parent.translationY = parent.measuredHeight * -1f
        } else {
            parent.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    parent.removeOnLayoutChangeListener(this)
                    parent.translationY = parent.measuredHeight * -1f
                }
            })
        }
        val recycler: RecyclerView = requireView().findViewById(R.id.albumsRecyclerView)
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        // Picking an album updates the view model and then toggles the panel.
        recycler.adapter = AlbumAdapter(imageLoader) {
            viewModel.selectAlbum(it)
            toggleAlbumsState()
        }
    }

    /**
     * When the panel is visible, showAlbums slides it out and hides it; otherwise hideAlbums makes
     * it visible and slides it in.
     */
    private fun toggleAlbumsState() {
        val parent: FrameLayout = requireView().findViewById(R.id.albumsParentView)
        if (parent.isVisible) {
            showAlbums()
        } else {
            hideAlbums()
        }
    }

    /**
     * Points the arrow down and plays a 250 ms slide-out. The title container ignores taps during
     * the animation, and at the end the panel becomes gone; the end callback uses view? because
     * the view may be destroyed by then.
     */
    private fun showAlbums() {
        requireView().findViewById<ImageView>(R.id.galleryAlbumsArrowView)
            .setImageResource(R.drawable.ic_arrow_down)
        requireView().findViewById<FrameLayout>(R.id.albumsParentView).also { parent ->
            arrayOf(parent.slideOut()).playTogether(
                duration = 250L,
                onAnimationStart = {
                    requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
                        .isClickable = false
                },
                onAnimationEnd = {
                    view?.findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
                        ?.isClickable = true
                    view?.findViewById<FrameLayout>(R.id.albumsParentView)?.isGone =
                        true
                },
                startDelay = 0L
            )
        }
    }

    /**
     * Points the arrow up, makes the panel visible when the animation starts and plays a 250 ms
     * slide-in; taps on the title container are blocked until the animation ends.
     */
    private fun hideAlbums() {
        requireView().findViewById<ImageView>(R.id.galleryAlbumsArrowView)
            .setImageResource(R.drawable.ic_arrow_up)
        requireView().findViewById<FrameLayout>(R.id.albumsParentView).also { parent ->
            arrayOf(parent.slideIn()).playTogether(
                duration = 250L,
                onAnimationStart = {
                    requireView().findViewById<FrameLayout>(R.id.albumsParentView).isVisible =
                        true
                    requireView().findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
                        .isClickable = false
                },
                onAnimationEnd = {
                    view?.findViewById<LinearLayout>(R.id.galleryTitleViewContainer)
                        ?.isClickable = true

                },
                startDelay = 0L
            )
        }
    }

    private fun setBackActivated(isActive: Boolean) {
        requireView().findViewById<AppCompatImageView>(R.id.galleryBackView).isActivated = isActive
    }

    private fun setNextActivated(isActive: Boolean) {
        requireView().findViewById<TextView>(R.id.galleryNextButtonView).isActivated = isActive
    }

    /**
     * A count of 0 shows the empty title; otherwise the text comes from the selection type, for
     * example the image text for three images.
     */
    private fun updateCounter(count: Int, type: MediaSelectionType) {
        val title = if (count == 0) {
            getString(R.string.gallery_title_empty)
        } else {
            type.getSelectionText(requireContext(), count)
        }

        requireView().findViewById<TextView>(R.id.galleryCounterView).apply {
            text = title
        }
    }

    /**
     * Reassigning layoutParams makes the new end margin take effect.
     */
    private fun adjustTitleMargin() {
        val titleView = requireView().findViewById<TextView>(R.id.galleryTitleView)
        val marginLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        marginLayoutParams.rightMargin = resources.getDimensionPixelSize(
            R.dimen.gallery_title_end_margin
        )
        titleView.layoutParams = marginLayoutParams
    }

    /**
     * Observers are tied to viewLifecycleOwner and are removed with the view. The limits are
     * pushed after the observers are attached. Each max-selection event is consumed once through
     * getContentIfNotHandled and is shown only while a context exists, with the limit used both as
     * plural quantity and as format argument.
     */
    private fun observeViewModel() {
        viewModel.run {
            albumsLive.observe(viewLifecycleOwner, ::onAlbumsChanged)
            selectedAlbumLive.observe(viewLifecycleOwner, ::onAlbumTitleChanged)
            selectedItemsWithIndexLive.observe(viewLifecycleOwner, ::onItemsChanged)
            maxSelectionEventLive.observe(viewLifecycleOwner) { limitEvent ->
                limitEvent?.getContentIfNotHandled()?.let { limitValue ->
                    context?.let { context ->
                        context.showToastText(
                            context.resources.getQuantityString(
                                R.plurals.max_selection_reached,
                                limitValue,
                                limitValue
                            )
                        )
                    }
                }
            }
            setMaxSelection(args.maxItems)
            setMode(args.mode)
        }
    }

}
