package app.pip

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.R
import camera.viewmodel.CameraFragment

/**
 * Picture-in-picture settings of the camera: applying puts the PiP layout on the preview of the
 * camera screen that opened the dialog; closing returns the screen to its idle controls.
 */
class PipSettingsDialog : DialogFragment() {

    private val cameraViewModel get() = (requireParentFragment() as CameraFragment).viewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.pip_settings_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> cameraViewModel.onActionApplied() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (isAdded) cameraViewModel.updateUiState()
    }

    companion object {
        fun newInstance() = PipSettingsDialog()
    }
}
