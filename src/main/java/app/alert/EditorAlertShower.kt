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
        // This step needs only the fragment manager, so it runs even when the context below has
        // already been collected.
        fragmentManager.k0("EditorAlertDialogFragment")?.also { dialog ->
            fragmentManager.p().p(dialog).h()
        }

        // If the context is gone, no new dialog is built and nothing is shown.
        val context = contextRef.get() ?: return
        val editorAlertDialog = EditorAlertDialogFragment.a_2()
            .h(
                AlertDialogTitleData(
                    context.getString(alertType.messageResId),
                    resolveAttrResId(context, alertType.width)
                )
            )
            .c(context.getString(alertType.descriptionResId))
            .g(context.getString(alertType.positiveTextResId))
            .e(context.getString(alertType.frameRate))
            .b(cancelable)
            .a()

        editorAlertDialog.apply {
            f3(doOnPositive)
            e3(doOnNegative)
            d3(doOnBack)
        }.U2(fragmentManager, "EditorAlertDialogFragment")
    }
}
