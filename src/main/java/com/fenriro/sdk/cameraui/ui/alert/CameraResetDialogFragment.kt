/*
 * Shows a camera reset alert as a DialogFragment with a title, an optional description and up to
 * three buttons. Builder packs the texts and flags into a parcelable Params in the fragment
 * arguments, and puts the click callbacks straight into the listener properties of the new
 * instance. The framework then runs onCreateDialog for the cancel flags and window setup,
 * onCreateView to inflate the layout, onViewCreated to bind Params to the views, and onStart to
 * size the window. Each button click dismisses the dialog and then calls its listener.
 */
package com.fenriro.sdk.cameraui.ui.alert

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.fenriro.sdk.cameraui.R
import com.fenriro.sdk.core.ui.alert.AlertDialogTitleData
import kotlinx.parcelize.Parcelize

/**
 * Use [CameraResetDialogFragment.Builder] to instantiate dialog.
 */
class CameraResetDialogFragment : DialogFragment() {

    companion object {
        /**
         * Key under which Params is stored in the arguments bundle and read back by the lazy
         * params property.
         */
        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"

        /**
         * Reached only through Builder.build, which keeps display data in the arguments bundle.
         */
        private fun createFragment(args: Params): CameraResetDialogFragment =
                CameraResetDialogFragment().apply {
                    arguments = bundleOf(EXTRA_ALERT_PARAMS to args)
                }
    }

    /**
     * Each listener defaults to a no-op. Builder.build sets the first three; backPressedListener
     * is left for callers to assign.
     */
    var startOverListener: () -> Unit = { }
    var clearMaskListener: () -> Unit = { }
    var cancelListener: () -> Unit = { }
    var backPressedListener: () -> Unit = { }

    /**
     * Resolved on first read, which happens in onCreateDialog. It throws if the arguments lack the
     * Params extra. NONE skips synchronization.
     */
    private val params: Params by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)
                ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Fragment builder for [CameraResetDialogFragment]
     */
    class Builder {

        /**
         * With these defaults, back and outside touches are governed by the dialog flags applied
         * in onCreateDialog.
         */
        private var cancelable: Boolean     = false
        private var canceledOnTouchOutside: Boolean = true
        /**
         * No setter exists, so the width is always 85 percent, e.g. 918 px on a 1080 px wide
         * screen.
         */
        private var screenWidthPercent: Int = 85


        /**
         * titleData is the only required value; build throws IllegalStateException if it was never
         * set.
         */
        private var titleData: AlertDialogTitleData? = null
        private var description: String = ""
        private var startOverButtonText: String = ""
        private var resetButtonText: String = ""
        private var cancelButtonText: String? = null
        private var startOverButtonListener: () -> Unit = { }
        private var resetButtonListener: () -> Unit = { }
        private var cancelButtonListener: () -> Unit = { }

        /**
         * Texts and flags go into Params, while listeners are copied onto the instance; the reset
         * button's listener becomes clearMaskListener.
         */
        fun build(): CameraResetDialogFragment {
            return createFragment(
                Params(
                    cancelable,
                    canceledOnTouchOutside,
                    screenWidthPercent,
                    titleData = titleData ?: throw IllegalStateException("Title data must be set"),
                    description,
                    startOverButtonText,
                    resetButtonText,
                    cancelButtonText,
                )
            ).apply {
                startOverListener = startOverButtonListener
                clearMaskListener = resetButtonListener
                cancelListener = cancelButtonListener
            }
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun titleData(titleData: AlertDialogTitleData): Builder {
            this.titleData = titleData
            return this
        }

        fun description(description: String): Builder {
            this.description = description
            return this
        }

        fun startOverButton(
            buttonText: String,
            listener: () -> Unit = {}): Builder {
            this.startOverButtonText = buttonText
            this.startOverButtonListener = listener
            return this
        }

        fun resetButton(
            buttonText: String,
            listener: () -> Unit = {}): Builder {
            this.resetButtonText = buttonText
            this.resetButtonListener = listener
            return this
        }

        /**
         * Passing null as the text hides the cancel button when the views are bound.
         */
        fun cancelButton(
            buttonText: String?,
            listener: () -> Unit = {}): Builder {
            this.cancelButtonText = buttonText
            this.cancelButtonListener = listener
            return this
        }

    }

    @Parcelize
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val startOverButtonText: String,
        val resetButtonText: String,
        val cancelButtonText: String?,
    ) : Parcelable

    /**
     * Needs the inflated view, so it runs only from onViewCreated.
     */
    private fun bindViews() {
        val titleData = params.titleData
        requireView().findViewById<TextView>(R.id.alertTitleText).text = titleData.title
        val iconResId: Int = titleData.iconResId
        // A resource id of 0 means no icon. Any other id is drawn above the title text at its
        // intrinsic size.
        if(iconResId!=0){
            requireView().findViewById<TextView>(R.id.alertTitleText)
                .setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(requireContext(), iconResId),null,null)
        }



        requireView().findViewById<TextView>(R.id.alertDescriptionText).apply {
            // An empty description is removed from the layout with GONE, so it leaves no blank
            // space.
            this.visibility =
                if (params.description.isNotEmpty()) View.VISIBLE
                else View.GONE
            text = params.description
        }

        requireView().findViewById<TextView>(R.id.alertStartOverButton).apply {
            setupButton(this, params.startOverButtonText, startOverListener)
        }
        requireView().findViewById<TextView>(R.id.alertResetButton).apply {
            setupButton(this, params.resetButtonText, clearMaskListener)
        }

        // Only null hides the cancel button; an empty string still shows an empty button.
        params.cancelButtonText?.let {
            requireView().findViewById<TextView>(R.id.alertCancelButton).apply {
                setupButton(this, it, cancelListener)
            }
        } ?: run {
            requireView().findViewById<TextView>(R.id.alertCancelButton).visibility = View.GONE
        }


    }

    private fun setupButton(view: TextView, text: String, listener: () -> Unit) {
        view.text = text
        view.setOnClickListener {
            // The dismiss comes before the listener, so the listener runs while the dialog is
            // already closing.
            dismiss()
            listener()
        }
    }

    private fun setWidthPercent(percentage: Int) {
        // Turns the integer into a fraction, e.g. 85 becomes 0.85. The width comes from system
        // display metrics and is truncated by toInt.
        val percent = percentage.toFloat() / 100
        val dm = Resources.getSystem().displayMetrics
        val percentWidth = dm.widthPixels * percent
        dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart, when the dialog and its window already exist.
        setWidthPercent(params.screenWidthPercent)
    }

    private fun configureWindow(window: Window) {
        window.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // This is called from onCreateDialog, which runs before DialogFragment sets the
            // content view; Window.requestFeature must come before content is set.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        // The anonymous subclass intercepts back presses. It dismisses without cancelling, then
        // calls backPressedListener, and uses the fragment's theme.
        val dialogWrapper = object : Dialog(activity, theme) {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onBackPressed() {
                dismiss()
                backPressedListener()
            }
        }

        val dialog: Dialog = dialogWrapper

        dialog.setCancelable(params.isCancelable)
        // Dialog turns cancelable back on when this is true. With the defaults (false, then true),
        // outside touches still cancel the dialog.
        dialog.setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)

        dialog.window
            ?.let(::configureWindow)

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.camera_reset_dialog, container, false)


}
