/*
 * Shows a bottom sheet that reports import or export progress for the ImportExportAction stored in
 * its arguments. After the sheet is shown, its listener sizes it and fills the views.
 * setProgressValue writes straight to the seek bar once a view exists and queues the value until
 * then. Back and the cancel button both run onCancel, but EXPORT_DRAFT ignores back, hides the
 * button and uses an indeterminate bar.
 */
package app.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import app.editor.ImportExportAction
import app.extensions.getFloatFromAttr
import app.extensions.setThrottledClickListener
import app.resources.DimenIds
import app.resources.EditorIds
import app.resources.LayoutIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

internal class LoadingScreenDialog : BottomSheetDialogFragment() {

  /**
   * Read lazily through requireArguments, so it relies on the bundle set by newInstance; an
   * instance built without arguments throws on first use.
   */
  private val loadingType by lazy(LazyThreadSafetyMode.NONE) {
    requireArguments().getSerializable("PARAM_LOADING_TYPE_KEY") as ImportExportAction
  }

  /**
   * Set by the caller after construction and not kept in the arguments, so a fragment the system
   * recreates falls back to this no-op.
   */
  var onCancel: () -> Unit = {}

  // Progress values received before the view exists, applied once the dialog is shown
  private val pendingProgress = mutableListOf<Int>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    return inflater.inflate(LayoutIds.loadingScreenLayout, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
    val context = requireContext()
    val theme = getTheme()
    val dialog = object : BottomSheetDialog(context, theme) {

      // Because super is never called, back never closes the sheet; outside EXPORT_DRAFT it only
      // calls onCancel, which is left to end the loading.
      override fun onBackPressed() {
        if (loadingType != ImportExportAction.EXPORT_DRAFT) {
          onCancel()
        }

        // Don't call super to disable the back-press
      }
    }

    val dimAmount = requireContext().getFloatFromAttr(DimenIds.loadingScreenDimAmount, 0f)
    dialog.window?.setDimAmount(dimAmount)

    dialog.setCanceledOnTouchOutside(false)

    setCancelable(false)

    dialog.setOnShowListener { di ->
      // A sheet dismissed right after show has no view left when this arrives.
      if (view == null) return@setOnShowListener
      val bottomSheet = dialog.findViewById<View>(EditorIds.bottomSheetContainer)
      if (bottomSheet != null) {
        BottomSheetBehavior.from(bottomSheet).run {
          // Setting peek height to the measured sheet height makes the sheet open at its full
          // height rather than partly collapsed.
          setPeekHeight(bottomSheet.measuredHeight)
        }
      }

      populateViews()
    }

    return dialog
  }

  private fun populateViews() {
    requireView().findViewById<TextView>(EditorIds.loadingScreenTitle).text = getString(loadingType.titleResId)
    requireView().findViewById<TextView>(EditorIds.loadingScreenDescription).text = getString(loadingType.descriptionResId)
    val cancelButton = requireView().findViewById<TextView>(EditorIds.loadingScreenCancelButton)

    cancelButton.setThrottledClickListener {
      onCancel()
    }

    // Replays the queued values in arrival order, so the bar ends on the last value received
    // before the view existed.
    for (progress in pendingProgress) {
      requireView().findViewById<AppCompatSeekBar>(EditorIds.loadingScreenProgressView).setProgress(progress, true)
    }

    if (loadingType === ImportExportAction.EXPORT_DRAFT) {
      cancelButton.visibility = View.GONE
      requireView().findViewById<AppCompatSeekBar>(EditorIds.loadingScreenProgressView).isIndeterminate = true
    }
  }

  /**
   * With no view the safe-call chain yields null, so for example setProgressValue(40) before the
   * sheet is shown is added to pendingProgress and applied by populateViews.
   */
  fun setProgressValue(progress: Int) {
    view?.findViewById<AppCompatSeekBar>(EditorIds.loadingScreenProgressView)?.setProgress(progress, true)
      ?: pendingProgress.add(progress)
  }

  companion object Factory {

    fun newInstance(loadingType: ImportExportAction): LoadingScreenDialog {
      return LoadingScreenDialog().apply {
        arguments = bundleOf(
          "PARAM_LOADING_TYPE_KEY" to loadingType
        )
      }
    }
  }
}
