package app.dialog

import androidx.fragment.app.FragmentManager
import app.alert.AlertType

/**
 * Shows the camera's alerts. The negative callback comes before the positive one.
 */
interface ResetDialogProvider {
    fun show(
        fragmentManager: FragmentManager,
        type: AlertType,
        withRationale: Boolean,
        onNegative: () -> Unit,
        onPositive: () -> Unit,
        onNeutral: () -> Unit,
        onCancel: () -> Unit
    )
}
