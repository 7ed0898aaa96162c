/*
 * Bottom-sheet dialog with one seek bar that edits a volume passed in as an integer argument. Each
 * change updates the percent label and is reported to a Callback, taken from the parent fragment
 * or else the host context on attach and dropped on detach. The slider is wired when the dialog is
 * shown, once the view exists and the sheet has its measured height. Dismissal is reported through
 * the same callback.
 */
package app.music.editor

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import timeline.NameRes
import timeline.LayoutIds
import timeline.ViewIds

class EditVolumeBottomSheet : BottomSheetDialogFragment() {

    /**
     * Implemented by the parent fragment or the host; onVolumeChanged receives the raw seek-bar
     * progress.
     */
    interface Callback {
        fun onVolumeSheetDismissed()
        fun onVolumeChanged(volume: Int)
    }

    companion object {
        fun newInstance(volume: Int): EditVolumeBottomSheet {
            return EditVolumeBottomSheet().apply {
                // The starting volume is kept in the arguments, so it survives re-creation of the
                // fragment.
                arguments = bundleOf(
                    "EXTRA_VOLUME" to volume,
                )
            }
        }
    }

    private var callback: Callback? = null
    /**
     * Read once on first use; requireArguments throws if the sheet was created without arguments.
     */
    private val volume by lazy(LazyThreadSafetyMode.NONE) { requireArguments().getInt("EXTRA_VOLUME") }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            setOnShowListener {
                val bottomSheetInternal =
                    findViewById<View>(ViewIds.design_bottom_sheet)
                if (bottomSheetInternal != null) {
                    // Peek height is set to the sheet's full measured height, so it opens showing
                    // all of its content.
                    BottomSheetBehavior.from(bottomSheetInternal)
                        .setPeekHeight(bottomSheetInternal.measuredHeight)
                }
                setupVolumeSlider()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(LayoutIds.edit_volume, container, false)
    }

    override fun onDetach() {
        // Cleared before detaching, so later slider or dismiss events find no callback to call.
        callback = null
        super.onDetach()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback is told before the base dismissal runs; it is null once the sheet has been
        // detached.
        callback?.onVolumeSheetDismissed()
        super.onDismiss(dialog)
    }

    private fun setupVolumeSlider() {
        requireView().findViewById<AppCompatSeekBar>(ViewIds.editVolumeSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    requireView().findViewById<TextView>(ViewIds.editVolumeText).text =
                        requireContext().getString(NameRes.edit_volume_percent, progress)
                    callback?.onVolumeChanged(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // no-op
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // no-op
                }
            })

            // Progress is set after the listener is attached, so the label and callback can see
            // the starting value. A start at 0 changes no progress, so the label is set here too.
            progress = volume
            requireView().findViewById<TextView>(ViewIds.editVolumeText).text =
                requireContext().getString(NameRes.edit_volume_percent, volume)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is tried first, then the context. The also block only logs: if
        // neither matches, the callback stays null and changes are shown in the label but not
        // reported.
        callback = (parentFragment as? Callback)
            ?: (this.context as? Callback).also {
                if(this.context == null) {
                    Log.wtf(javaClass.simpleName, "Fragment not attached to host")
                } else if(it == null) {
                    Log.wtf(javaClass.simpleName, "Can not get ${Callback::class.java.simpleName} callback")
                }
            }
    }
}
