/*
 * Shows an alert dialog with a title (optionally with an icon above it), an optional description,
 * a positive button and an optional negative button. Builder gathers the settings into Params,
 * which createInstance stores in the fragment's arguments, while the click listeners are assigned
 * straight onto fragment fields. onCreateDialog makes a dialog with a transparent, title-less
 * window. onCreateView inflates the layout, onViewCreated fills in texts and click handlers, and
 * onStart sizes the window to a share of the screen width. A button click dismisses the dialog
 * before its listener runs, and the back key dismisses it and runs cancelListener.
 */
package com.fenriro.sdk.core.ui.alert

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
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import app.ui.LayoutIds
import app.ui.ViewIds
import kotlinx.android.parcel.Parcelize

internal class EditorAlertDialogFragment : DialogFragment() {

    /**
     * Read once, on first use, from the arguments bundle; throws if the fragment has no arguments
     * or the bundle lacks Params. NONE skips locking, since lifecycle callbacks run on the main
     * thread.
     */
    private val params: Params by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getParcelable<Params>(EXTRA_ALERT_PARAMS)
            ?: throw IllegalArgumentException("'parcelable' data must be set!")
    }

    /**
     * Plain fields that default to no-ops; Builder.build assigns the positive and negative ones,
     * and they are not stored in the arguments bundle.
     */
    internal var positiveListener: () -> Unit = {}
    internal var negativeListener: () -> Unit = {}
    internal var cancelListener: () -> Unit = {}

    private fun TextView.bindButton(
        name: String,
        listener: () -> Unit
    ) {
        text = name
        setOnClickListener { onButtonClick(listener) }
    }

    private fun onButtonClick(listener: () -> Unit) {
        // Dismissing first means the dialog is already closing when the listener runs.
        dismiss()
        listener.invoke()
    }

    private fun bindViews() {
        with(params.titleData) {
            requireView().findViewById<TextView>(ViewIds.alertTitleText).text = title
            // A zero icon resource means the title has no icon
            iconResId.takeIf { it.toInt() != 0 }?.let {
                requireView().findViewById<TextView>(ViewIds.alertTitleText)
                    .setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), it.toInt()), null, null)
            }
        }

        // An empty description hides its text view instead of leaving a blank gap.
        requireView().findViewById<TextView>(ViewIds.alertDescriptionText).isVisible =
            params.description.isNotEmpty()
        requireView().findViewById<TextView>(ViewIds.alertDescriptionText).text =
            params.description

        with(requireView().findViewById<TextView>(ViewIds.alertPositiveButton)) {
            bindButton(params.positiveButtonText, positiveListener)
        }

        // A null negative text hides the negative button; otherwise it gets the text and
        // negativeListener.
        params.negativeButtonText?.let {
            with(requireView().findViewById<TextView>(ViewIds.alertNegativeButton)) {
                bindButton(it, negativeListener)
            }
        }
            ?: run {
                with(requireView().findViewById<TextView>(ViewIds.alertNegativeButton)) {
                    isVisible = false
                }
            }
    }

    private fun setDialogWidthPercent(value: Int) {
        // Uses the full physical screen width; for example 1080 px at 85 percent gives 1080 × 0.85
        // = 918 px, while the height wraps the content.
        val percent =
            (Resources.getSystem().displayMetrics.widthPixels.toFloat() * (value.toFloat() / 100)).toInt()
        dialog?.window?.let { it.setLayout(percent, WindowManager.LayoutParams.WRAP_CONTENT) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, when the dialog and its window already exist.
        setDialogWidthPercent(params.screenWidthPercent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireActivity(), theme) {
            /**
             * Back presses skip the dialog's default cancel handling: the dialog is dismissed and
             * cancelListener is run.
             */
            override fun onBackPressed() {
                dismiss()
                cancelListener.invoke()
            }
        }.also { dialog ->
            dialog.setCancelable(params.isCancelable)
            dialog.setCanceledOnTouchOutside(params.isCanceledOnTouchOutside)
            dialog.window?.run { configureWindow(this) }
        }
    }

    private fun configureWindow(window: Window) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestFeature must come before content is set on the window, which is why this runs
        // while the dialog is being created.
        window.requestFeature(Window.FEATURE_NO_TITLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutIds.alertDialog, container, false)

    /**
     * Parcelable so that it can travel in the arguments bundle, which the fragment framework
     * restores when the fragment is recreated.
     */
    @Parcelize
    private data class Params(
        val isCancelable: Boolean,
        val isCanceledOnTouchOutside: Boolean,
        val screenWidthPercent: Int,
        val titleData: AlertDialogTitleData,
        val description: String,
        val positiveButtonText: String,
        val negativeButtonText: String?,
    ) : Parcelable

    /**
     * Defaults: isCancelable false, closing on an outside touch, 85 percent width, empty
     * description and no negative button.
     */
    class Builder {
        private var isCancelable: Boolean = false
        private var isCanceledOnTouchOutside: Boolean = true
        private var description: String = ""
        private var screenWidthPercent: Int = 85
        private var negativeButtonText: String? = null
        private var positiveButtonText: String = ""
        private var titleData: AlertDialogTitleData? = null
        private var positiveListener: () -> Unit = {}
        private var negativeListener: () -> Unit = {}

        fun setPositiveButton(
            text: String,
            listener: () -> Unit = {}
        ): Builder {
            this.positiveButtonText = text
            this.positiveListener = listener
            return this
        }

        fun setNegativeButton(
            text: String?,
            listener: () -> Unit = {}
        ): Builder {
            this.negativeButtonText = text
            this.negativeListener = listener
            return this
        }

        fun setCancelable(value: Boolean): Builder {
            // The value is stored as isCanceledOnTouchOutside, which ends up in
            // setCanceledOnTouchOutside; isCancelable keeps its default.
            this.isCanceledOnTouchOutside = value
            return this
        }

        fun setDescription(value: String): Builder {
            this.description = value
            return this
        }

        fun setTitleData(value: AlertDialogTitleData): Builder {
            this.titleData = value
            return this
        }

        /**
         * Throws IllegalStateException when no title data was set. The listeners are copied onto
         * the new instance after it is created.
         */
        fun build(): EditorAlertDialogFragment {
            return createInstance(
                Params(
                    isCancelable = isCancelable,
                    isCanceledOnTouchOutside = isCanceledOnTouchOutside,
                    screenWidthPercent = screenWidthPercent,
                    titleData = titleData ?: error("Title data must be set"),
                    description = description,
                    positiveButtonText = positiveButtonText,
                    negativeButtonText = negativeButtonText,
                )
            ).also {
                it.positiveListener = positiveListener
                it.negativeListener = negativeListener
            }
        }
    }

    companion object {
        private const val EXTRA_ALERT_PARAMS = "EXTRA_ALERT_PARAMS"

        private fun createInstance(args: Params): EditorAlertDialogFragment =
            EditorAlertDialogFragment().apply {
                // Params is stored under EXTRA_ALERT_PARAMS, the same key the lazy params property
                // reads back.
                arguments = bundleOf(EXTRA_ALERT_PARAMS to args)
            }
    }
}
