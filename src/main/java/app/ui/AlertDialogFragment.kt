/*
 * Shows a non-cancelable alert dialog with one message and one button, configured through setters
 * before it is shown. The setters only store text and callbacks in fields. onCreateView inflates
 * the layout, onViewCreated copies the stored text and click handler into the views, and
 * onCreateDialog builds the window. Confirming runs the confirm callback and then dismisses; Back
 * dismisses and then runs the cancel callback.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.extensions.setTransparentNoTitle

class AlertDialogFragment : DialogFragment() {

    /**
     * These values are not written to arguments or saved state, so a fragment recreated by the
     * system starts with these defaults.
     */
    private var message: String = ""
    private var onConfirm: () -> Unit = {}
    private var onCancel: () -> Unit = {}
    private var buttonText: String = ""
    private var cancelableOnTouchOutside: Boolean = true

    fun getOnCancel(): () -> Unit = onCancel

    fun setOnCancel(value: () -> Unit) {
        this.onCancel = value
    }

    fun setOnConfirm(value: () -> Unit) {
        this.onConfirm = value
    }

    fun setButtonText(value: String) {
        this.buttonText = value
    }

    fun setCancelableOnTouchOutside(value: Boolean) {
        this.cancelableOnTouchOutside = value
    }

    fun setMessage(value: String) {
        this.message = value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.alert, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The overridden onBackPressed dismisses directly, so Back still closes the dialog even
        // though the fragment is made non-cancelable below.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                dismiss()
                getOnCancel()()
            }
        }.apply {
            setCanceledOnTouchOutside(cancelableOnTouchOutside)
            window?.setTransparentNoTitle()
        }.also {
            setCancelable(false)
        }
    }

    private fun bindViews() {
        requireView().findViewById<TextView>(ViewIds.message).text = message
        requireView().findViewById<TextView>(ViewIds.button).text = buttonText
        requireView().findViewById<TextView>(ViewIds.button).setOnClickListener(::onConfirmClick)
    }

    /**
     * The callback runs before dismiss, so it executes while the dialog is still showing.
     */
    private fun onConfirmClick(view: View) {
        onConfirm()
        dismiss()
    }
}
