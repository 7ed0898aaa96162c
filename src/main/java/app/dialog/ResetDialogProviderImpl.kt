package app.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.R
import app.alert.AlertType
import com.fenriro.sdk.cameraui.ui.alert.CameraResetDialogFragment
import com.fenriro.sdk.core.ui.alert.AlertDialogTitleData

/**
 * Shows the camera's alerts as a [CameraResetDialogFragment]: "start over" is the positive answer,
 * "keep clips" the negative one, "cancel" the neutral one; back cancels. The rationale line shows
 * only when asked for. A dialog still shown from an earlier call is removed first.
 */
class ResetDialogProviderImpl(private val context: Context) : ResetDialogProvider {

    override fun show(
        fragmentManager: FragmentManager,
        type: AlertType,
        withRationale: Boolean,
        onNegative: () -> Unit,
        onPositive: () -> Unit,
        onNeutral: () -> Unit,
        onCancel: () -> Unit
    ) {
        fragmentManager.findFragmentByTag(TAG)?.let { fragmentManager.beginTransaction().remove(it).commit() }
        CameraResetDialogFragment.Builder()
            .titleData(AlertDialogTitleData(context.getString(R.string.camera_reset_title), 0))
            .description(if (withRationale) context.getString(R.string.camera_reset_description) else "")
            .startOverButton(context.getString(R.string.camera_reset_start_over))
            .resetButton(context.getString(R.string.camera_reset_keep))
            .cancelButton(context.getString(R.string.camera_reset_cancel))
            .build()
            .apply {
                startOverListener = onPositive
                clearMaskListener = onNegative
                cancelListener = onNeutral
                backPressedListener = onCancel
            }
            .show(fragmentManager, TAG)
    }

    private companion object {
        const val TAG = "CameraResetDialog"
    }
}
