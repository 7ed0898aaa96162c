/*
 * Shows an EditorAlertDialogFragment whose texts come from the resource ids carried by a
 * VideoConfig. It first removes any dialog already shown under the same tag. The caller's three
 * callbacks are attached to the fragment's listeners before it is shown under that tag.
 */
package app.alert

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.android.resolveAttrResId
import app.media2.VideoConfig
import com.fenriro.sdk.core.ui.alert.AlertDialogTitleData
import com.fenriro.sdk.core.ui.alert.EditorAlertDialogFragment
import java.lang.ref.WeakReference

class EditorAlertShower : AlertShower {
    override fun show(
        contextRef: WeakReference<Context>,
        fragmentManager: FragmentManager,
        alertType: VideoConfig,
        cancelable: Boolean,
        doOnPositive: () -> Unit,
        doOnNegative: () -> Unit,
        doOnBack: () -> Unit
    ) {
        // The earlier dialog is removed before the context is checked, so it goes away even when
        // nothing new is shown.
        fragmentManager.findFragmentByTag("EditorAlertDialogFragment")?.also { dialog ->
            fragmentManager.beginTransaction().remove(dialog).commit()
        }

        // If the context has already been collected, no dialog is built and none of the callbacks
        // can fire.
        val context = contextRef.get() ?: return
        // The config's bitrate, height, rotation and frameRate are read as string resource ids,
        // and width as an attribute resolved to a resource id.
        val editorAlertDialog = EditorAlertDialogFragment.Builder()
            .setTitleData(
                AlertDialogTitleData(
                    context.getString(alertType.bitrate),
                    context.resolveAttrResId(alertType.width)
                )
            )
            .setDescription(context.getString(alertType.height))
            .setPositiveButton(context.getString(alertType.rotation))
            .setNegativeButton(context.getString(alertType.frameRate))
            .setCancelable(cancelable)
            .build()

        editorAlertDialog.apply {
            positiveListener = doOnPositive
            negativeListener = doOnNegative
            cancelListener = doOnBack
        }.show(fragmentManager, "EditorAlertDialogFragment")
    }
}
