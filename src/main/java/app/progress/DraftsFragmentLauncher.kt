/*
 * Shows the drafts screen as a fragment inside the host activity instead of as a separate screen.
 * createRequest puts the given extras into an Intent with no target and always returns RequestUi;
 * launch then puts the drafts fragment into the video creation container. The activity is held
 * weakly, so launch does nothing if the activity is gone.
 */
package app.progress

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.R
import app.drafts.DraftsFragment
import app.ui.UiRequestContract
import com.fenriro.sdk.core.data.Draft
import java.lang.ref.WeakReference

class DraftsFragmentLauncher : UiRequestContract<Draft, FragmentActivity> {

    override fun createRequest(
        context: Context,
        extras: Bundle
    ): UiRequestContract.RequestResult<Draft> {
        val intent = Intent().apply { putExtras(extras) }
        return UiRequestContract.RequestResult.RequestUi(intent)
    }

    override fun launch(
        hostComponent: WeakReference<FragmentActivity>,
        intent: Intent,
        block: (Draft) -> Unit
    ) {
        // Looking up the tag first means repeated launches do not stack a second drafts fragment.
        hostComponent.get()?.supportFragmentManager?.let { fm ->
            if (fm.findFragmentByTag("DraftsFragment") == null) {
                fm.beginTransaction().apply {
                    setCustomAnimations(
                        R.anim.drafts_enter,
                        0,
                        0,
                        R.anim.drafts_pop_exit
                    )
                    replace(
                        R.id.videoCreationFragmentContainer,
                        DraftsFragment.create(),
                        "DraftsFragment"
                    )
                    // The back-stack entry lets Back pop the drafts fragment, which plays the
                    // pop-exit animation.
                    addToBackStack("DraftsFragment")
                    commit()
                }
            }
        }
    }

    override fun cancel(hostComponent: WeakReference<FragmentActivity>) {

    }
}
