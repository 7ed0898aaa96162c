/*
 * Runs a cover-image screen with a video surface, a thumbnail strip for seeking frames, and an
 * option to import a picture from the gallery instead. Seeks and thumbnail-count changes go to the
 * shared CoverImageViewModel. The screen is redrawn from what that view model exposes: the
 * imported image uri, thumbnail metadata, a frames flow and error events. Pressing done asks the
 * view model for a photo and starts observing photoResult, and a Success result hands its uri to
 * the EditorCallbacks host resolved in onAttach. Export callbacks tear the player down or rebuild
 * it on the surface holder, and a back press during loading cancels the load rather than leaving.
 */
package app.cover

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.fenriro.sdk.veui.ui.widget.ThumbnailPickerView
import app.effects.ExportCallback
import app.editor2.EditorCallbacks
import app.extensions.hasPermissions
import app.extensions.storagePermissions
import app.extensions.showSnackbarRes
import app.extensions.showSnackbarText
import app.extensions.toMediator
import app.editor.LoadResult
import app.media2.ImageLoader
import app.media2.setThrottledClickListener
import app.resources.R
import app.ui.BaseFragment
import app.ui.BooleanListener
import app.ui.Event
import kotlinx.coroutines.flow.collectLatest
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

internal class ExtendedCoverImageFragment : BaseFragment(),
    ExportCallback,
    BooleanListener {

    companion object {
        fun create() = ExtendedCoverImageFragment()
    }

    override val layoutId = R.layout.extended_cover_image

    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so other fragments of that
     * activity see the same state.
     */
    private val viewModel: CoverImageViewModel by sharedViewModel()

    /**
     * The fragment itself is passed as a parameter to the ImageLoader definition.
     */
    private val imageLoader: ImageLoader by inject { parametersOf(this) }

    /**
     * Stays null when neither the parent fragment nor the context implements EditorCallbacks, and
     * every use goes through ?. so those calls then do nothing.
     */
    private var callback: EditorCallbacks? = null

    /**
     * Each getter runs findViewById through requireView on every access, so none of them may be
     * read before onViewCreated or once the view is gone.
     */
    private val extendedCoverImageWaitDialog: com.fenriro.sdk.core.ui.widget.WaitDialogView get() = requireView().findViewById(R.id.extendedCoverImageWaitDialog)
    private val extendedCoverImageParentView: View get() = requireView().findViewById(R.id.extendedCoverImageParentView)
    private val extendedCoverImageDoneButton: View get() = requireView().findViewById(R.id.extendedCoverImageDoneButton)
    private val extendedCoverImageThumbnailPicker: ThumbnailPickerView get() = requireView().findViewById(R.id.extendedCoverImageThumbnailPicker)
    private val extendedCoverImageSurfaceView: android.view.SurfaceView get() = requireView().findViewById(R.id.extendedCoverImageSurfaceView)
    private val extendedCoverImageCancelButton: View get() = requireView().findViewById(R.id.extendedCoverImageCancelButton)
    private val extendedCoverImageChooseGalleryButton: View get() = requireView().findViewById(R.id.extendedCoverImageChooseGalleryButton)
    private val extendedCoverImageDeleteCoverButton: View get() = requireView().findViewById(R.id.extendedCoverImageDeleteCoverButton)
    private val extendedCoverImageDeleteCoverBackground: View get() = requireView().findViewById(R.id.extendedCoverImageDeleteCoverBackground)
    private val extendedCoverImageExternalPhoto: android.widget.ImageView get() = requireView().findViewById(R.id.extendedCoverImageExternalPhoto)

    /**
     * Registered at construction, as the Activity Result API requires before the fragment starts.
     * GetContent hands back a null uri when the picker is cancelled.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) {
        onImagePicked(it)
    }

    /**
     * A single lazily built instance, so that removeObserver in handleBackPressed detaches the
     * same object the done button attached.
     */
    private val dataObserver by lazy(LazyThreadSafetyMode.NONE) {
        // getContentIfNotHandled yields each event once, so re-observing does not replay a result
        // that was already acted on.
        Observer<Event<LoadResult>> { event ->
            when (val state = event.getContentIfNotHandled()) {
                is LoadResult.Loading -> {
                    extendedCoverImageWaitDialog.setText(R.string.lv_video_cover_importing)
                    setLoadingState(true)
                }
                is LoadResult.Empty -> {
                    setLoadingState(false)
                }
                is LoadResult.Idle -> {
                    setLoadingState(false)
                    // An Idle result ends loading and reports a creation error.
                    extendedCoverImageParentView.showSnackbarRes(R.string.lv_video_cover_create_error)
                }
                is LoadResult.Success -> {
                    setLoadingState(false)
                    callback?.onSourceSelected(state.uri)
                }
                // An event already handled gives null and is not acted on again.
                null -> Unit
            }
        }
    }

    /**
     * Enabled from the start. When handleBackPressed does not consume the press, the callback
     * disables itself before re-dispatching, so activity.onBackPressed reaches the next handler
     * instead of coming back here.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val isConsumed = handleBackPressed()
            if (!isConsumed) {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    private val thumbnailCallback = object : ThumbnailPickerView.ThumbnailPickerListener {
        override fun onSeek(position: Long) {
            viewModel.seekTo(position)
        }

        override fun onCountChanged(count: Int) {
            viewModel.generateThumbs(count)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
        observeData()
    }

    override val insetsTargets: Sequence<View> get() = sequenceOf(extendedCoverImageParentView)

    /**
     * Returns true only while the pending photoResult event peeks as Loading. Then the cover
     * request is reset and dataObserver is detached, so a late Success is never forwarded.
     * Otherwise the seek is reset and false lets the back press continue. peekContent leaves the
     * event unhandled for the observer.
     */
    fun handleBackPressed(): Boolean {
        return if (viewModel.photoResult.value?.peekContent() == LoadResult.Loading) {
            viewModel.resetCover()
            viewModel.photoResult.removeObserver(dataObserver)
            true
        } else {
            viewModel.resetSeek()
            false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment is checked before the context, so a hosting fragment wins over the
        // activity.
        callback = if (parentFragment is EditorCallbacks) {
            parentFragment as EditorCallbacks
        } else if (getContext() is EditorCallbacks) {
            getContext() as EditorCallbacks
        } else if (getContext() == null) {
            Log.wtf(javaClass.simpleName, "Fragment not attached to host")
            null
        } else {
            Log.wtf(javaClass.simpleName, "Can not get ${EditorCallbacks::class.java.simpleName} callback")
            null
        }
        // Tied to this fragment as LifecycleOwner, so the dispatcher drops the callback when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onExportStarted() {
        extendedCoverImageDoneButton.isEnabled = true
    }

    /**
     * The thumbnail picker is re-enabled only when no import is running. With releasePlayerFirst,
     * the old player is released before a new one is bound to the same holder.
     */
    override fun onExportStopped(releasePlayerFirst: Boolean) {
        extendedCoverImageThumbnailPicker.refresh()
        extendedCoverImageDoneButton.isEnabled = true
        if (!viewModel.isImporting()) {
            extendedCoverImageThumbnailPicker.isEnabled = true
        }

        if (releasePlayerFirst) {
            viewModel.releasePlayer(extendedCoverImageSurfaceView.holder)
        }
        viewModel.initPlayer(extendedCoverImageSurfaceView.holder)
        viewModel.resetSeek()
        extendedCoverImageSurfaceView.isVisible = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.releasePlayer(extendedCoverImageSurfaceView.holder)
    }

    /**
     * Hides the surface, frees the player and blocks done until onExportStarted or onExportStopped
     * re-enables it.
     */
    override fun onExportFinished() {
        extendedCoverImageSurfaceView.isGone = true
        viewModel.releasePlayer(extendedCoverImageSurfaceView.holder)
        extendedCoverImageDoneButton.isEnabled = false
    }

    /**
     * Only a true value opens the gallery, and false is ignored.
     */
    override fun onToggled(value: Boolean) {
        if (value) {
            openGallery()
        }
    }

    override fun onStart() {
        super.onStart()

        // Rebuilt on every start. It is released again in onDestroyView or onExportFinished.
        viewModel.initPlayer(extendedCoverImageSurfaceView.holder)
        extendedCoverImageSurfaceView.isVisible = true
    }

    /**
     * Click handling
     */
    private fun bindButtons() {
        // All four buttons share the view model's actionHandler as their throttle.
        val throttle = viewModel.actionHandler

        extendedCoverImageDoneButton.setThrottledClickListener(throttle) {
            // Disabled at once, then re-enabled by setLoadingState(false) when any non-null result
            // arrives. Observing again with the same observer and owner on a later click adds
            // nothing new to the LiveData.
            extendedCoverImageDoneButton.isEnabled = false
            viewModel.pickExternalPhoto()
            viewModel.photoResult.observe(viewLifecycleOwner, dataObserver)
        }

        extendedCoverImageCancelButton.setThrottledClickListener(throttle) {
            callback?.onCloseRequested()
        }

        extendedCoverImageChooseGalleryButton.setThrottledClickListener(throttle) {
            // Without storage permissions the host's onAction2 is called instead of launching the
            // picker.
            if (requireActivity().hasPermissions(storagePermissions)) {
                openGallery()
            } else {
                callback?.onAction2()
            }
        }

        extendedCoverImageDeleteCoverButton.setThrottledClickListener(throttle) {
            viewModel.clearImport()
        }

        extendedCoverImageThumbnailPicker.actionCallback = thumbnailCallback
    }

    private fun observeData() {
        viewModel.imageUri.toMediator().observeWith(viewLifecycleOwner) { uri ->
            val isVisible = uri != Uri.EMPTY
            extendedCoverImageDeleteCoverButton.isVisible = isVisible
            extendedCoverImageDeleteCoverBackground.isGone = !isVisible

            imageLoader.loadImage(extendedCoverImageExternalPhoto, uri, isCircle = true)
            extendedCoverImageThumbnailPicker.isEnabled = !isVisible
        }

        viewModel.savedState.toMediator().observeWith(viewLifecycleOwner) {
            extendedCoverImageThumbnailPicker.setThumbsMeta(it)
        }

        // Collection pauses below STARTED, and collectLatest drops an unfinished setThumbs when a
        // newer frames list arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.getFramesFlow().collectLatest {
                extendedCoverImageThumbnailPicker.setThumbs(it)
            }
        }

        viewModel.errorMessage.toMediator().observe(viewLifecycleOwner) {
            // Each error message is shown once, and a null event or an already-consumed one shows
            // nothing.
            it?.getContentIfNotHandled()?.run {
                extendedCoverImageParentView.showSnackbarText(this)
            }
        }
    }

    private fun onImagePicked(uri: Uri?) {
        // A false return from importImage shows the import error. That includes the picker's null
        // uri if importImage rejects it.
        if (!viewModel.importImage(uri, requireContext().contentResolver)) {
            extendedCoverImageParentView.showSnackbarRes(R.string.lv_video_cover_import_error)
        }
    }

    /**
     * The MIME filter limits the picker to images.
     */
    private fun openGallery() = galleryLauncher.launch("image/*")

    /**
     * true disables done and shows the wait dialog, and false does the reverse.
     */
    private fun setLoadingState(state: Boolean) {
        extendedCoverImageDoneButton.isEnabled = !state
        extendedCoverImageWaitDialog.isVisible = state
    }
}
