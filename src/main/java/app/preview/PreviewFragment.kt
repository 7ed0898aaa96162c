/*
 * Full-screen preview of one gallery item described by PreviewArgs. On creation the preview box is
 * sized to fit the screen minus margins. It is then animated out from the thumbnail's position,
 * and the thumbnail loads into it. For videos, the loader callback then reveals a surface and
 * starts playback through the view model, hiding the image at the first frame. Toggling selection
 * or tapping the blurred backdrop posts a PreviewResult under the caller's request key and pops
 * the back stack after the exit animation. Back press pops without posting any result.
 */
package app.preview

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import app.android.scaleToFit
import app.android.toPx
import app.extensions.visibility
import app.extensions.setThrottledClickListener
import app.media2.ImageLoader
import app.ui.BaseFragment
import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import com.fenriro.sdk.core.ui.widget.blur.BlurView
import com.fenriro.sdk.gallery.ui.preview.PreviewArgs
import com.fenriro.sdk.gallery.ui.preview.PreviewResult
import gallery.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PreviewFragment : BaseFragment() {

	private val viewModel by viewModel<PreviewViewModel>()

	private val player: ImageLoader by inject { parametersOf(this@PreviewFragment) }

	/**
	 * Read on first use. It throws when the arguments lack the parcel, so instances must come from
	 * newInstance.
	 */
	private val previewArgs: PreviewArgs by lazy(LazyThreadSafetyMode.NONE) {
		requireArguments().getParcelable<PreviewArgs>(BUNDLE_KEY_PREVIEW_ARGS)
			?: throw IllegalArgumentException("'parcelable' data must be set!")
	}

	/**
	 * Registered in onAttach with the fragment as lifecycle owner, so the dispatcher drops it with
	 * the fragment.
	 */
	private val backPressCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			animateHide { requireActivity().supportFragmentManager.popBackStack() }
		}
	}

	/**
	 * True only for a video whose surface is not yet shown. Both loader callbacks check it, so the
	 * video is loaded once.
	 */
	private val isVideoHidden: Boolean
		get() = previewArgs.isVideo && requireView().findViewById<SurfaceView>(R.id.y).visibility != View.VISIBLE

	companion object {

		private const val BUNDLE_KEY_PREVIEW_ARGS = "EXTRA_PREVIEW_ARGS"
		private const val BUNDLE_KEY_PREVIEW_RESULT = "KEY_PREVIEW_RESULT"
		private const val ANIMATION_DURATION = 150L

		fun newInstance(previewArgs: PreviewArgs) = PreviewFragment().apply {
			arguments = bundleOf(BUNDLE_KEY_PREVIEW_ARGS to previewArgs)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The label mirrors the current selection. Tapping reports selectionChanged = true and
		// lets the caller flip it.
		requireView().findViewById<TextView>(R.id.u).apply {
			isSelected = previewArgs.isSelected
			text = if (previewArgs.isSelected) {
				getString(R.string.k)
			} else {
				getString(R.string.j)
			}
			setThrottledClickListener { finishWithResult(selectionChanged = true) }
		}

		// Tapping the blurred backdrop closes the preview and reports no change in selection.
		requireView().findViewById<BlurView>(R.id.v).apply {
			setThrottledClickListener { finishWithResult(selectionChanged = false) }
		}

		setupImagePreview()
		setupLayoutListener()
	}

	override val layoutId = R.layout.c

	override fun onAttach(context: Context) {
		super.onAttach(context)

		requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View = super.onCreateView(inflater, container, savedInstanceState).apply {
		// Places the video surface above other surface views in the window so it is not hidden
		// behind them.
		findViewById<SurfaceView>(R.id.y).setZOrderMediaOverlay(true)
		// The size is set before the first layout, so the pre-draw enter animation starts from the
		// final box.
		applyPreviewSize(this@apply)
	}

	/**
	 * The handler is reset before super runs, when the fragment itself is destroyed rather than
	 * just its view.
	 */
	override fun onDestroy() {
		viewModel.resetHandler()
		super.onDestroy()
	}

	override fun onDestroyView() {
		super.onDestroyView()

		// Released with the view because the surface it draws on belongs to that view.
		runIfVideoPreview {
			viewModel.releaseVideo()
		}
	}

	override fun onPause() {
		super.onPause()

		// Pause, resume and release run only when isVideo marks a video preview, so image previews
		// never touch the player.
		runIfVideoPreview {
			viewModel.pauseVideo()
		}
	}

	override fun onResume() {
		super.onResume()

		runIfVideoPreview {
			viewModel.playVideo()
		}
	}

	private fun setupLayoutListener() {
		val layout = requireView().findViewById<RoundedConstraintLayout>(R.id.w)
		// The listener removes itself on the first pre-draw, so the enter animation runs once.
		// Returning true lets that frame draw.
		layout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
			override fun onPreDraw(): Boolean {
				layout.viewTreeObserver.removeOnPreDrawListener(this)

				SharedElementTransition.animateEnter(
					view = layout,
					initialPosRect = previewArgs.thumbPos,
					duration = ANIMATION_DURATION
				)

				return true
			}
		})
	}

	private fun animateHide(onAnimationEnd: () -> Unit) {
		val layout = requireView().findViewById<RoundedConstraintLayout>(R.id.w)
		SharedElementTransition.animateExit(layout, ANIMATION_DURATION, onEnd = onAnimationEnd)
	}

	private fun setupImagePreview() {
		val previewImage = requireView().findViewById<ImageView>(R.id.x)

		// Success and failure both reveal the video surface, so a video still plays when its
		// thumbnail fails to load.
		player.loadThumbnail(
			view = previewImage,
			uri = previewArgs.uri,
			onResourceReady = {
				if (isVideoHidden) showVideoSurface()
			},
			onFailed = {
				if (isVideoHidden) showVideoSurface()
			},
		)
	}

	private fun applyPreviewSize(view: View) {
		val (previewWidth, previewHeight) = run {
			// With a density factor of 2.75 these become 55 and 214.5, so a 1080×2400 screen
			// leaves a 970×1971 box.
			val marginHorizontal = 20f.toPx()
			val marginVertical = 78f.toPx()

			val displayWidth: Int
			val displayHeight: Int

			// From API 30 the size comes from the current window bounds. Older versions read the
			// deprecated display metrics.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				val metrics = requireActivity().windowManager.currentWindowMetrics
				displayWidth = metrics.bounds.right - metrics.bounds.left
				displayHeight = metrics.bounds.bottom - metrics.bounds.top
			} else {
				val metrics = DisplayMetrics()
				@Suppress("DEPRECATION")
				requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
				displayWidth = metrics.widthPixels
				displayHeight = metrics.heightPixels
			}

			// toInt truncates, so fractional margins round the box down.
			val calculatedWidth = (displayWidth - (2 * marginHorizontal)).toInt()
			val calculatedHeight = (displayHeight - (2 * marginVertical)).toInt()
			calculatedWidth to calculatedHeight
		}

		// Both layout dimensions come from the size scaleToFit returns for mediaSize against that box.
		val bitmapSize = previewArgs.mediaSize.scaleToFit(Size(previewWidth, previewHeight))

		val layout = view.findViewById<RoundedConstraintLayout>(R.id.w)
		val innerLayoutParams = layout.layoutParams as ConstraintLayout.LayoutParams
		innerLayoutParams.height = bitmapSize.height
		innerLayoutParams.width = bitmapSize.width

		// Assigning the params back makes the view take the new size at its next layout.
		layout.layoutParams = innerLayoutParams
	}

	private fun finishWithResult(selectionChanged: Boolean) {
		val result = PreviewResult(
			selectionChanged,
			previewArgs.uri
		)

		val fragmentManager = requireActivity().supportFragmentManager
		// The result is posted under the key requestKey before the exit animation starts.
		fragmentManager.setFragmentResult(
			previewArgs.requestKey,
			bundleOf(BUNDLE_KEY_PREVIEW_RESULT to result)
		)

		// The fragment manager is captured first, so the pop after the animation does not need the
		// activity again.
		animateHide { fragmentManager.popBackStack() }
	}

	private fun showVideoSurface() {
		val surface = requireView().findViewById<SurfaceView>(R.id.y).apply {
			visibility = View.VISIBLE
		}

		// The thumbnail stays until the first frame arrives, so no blank gap shows between image
		// and video.
		viewModel.loadVideo(surface.holder, previewArgs.uri) {
			requireView().findViewById<ImageView>(R.id.x).visibility(false)
		}
	}

	private fun runIfVideoPreview(block: () -> Unit) {
		if (previewArgs.isVideo) block()
	}
}
