/*
 * Wraps the inflated creation layout, whose root must be a FrameLayout. It also wraps the included
 * revoked-licence view with its button, both found by id when bound.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import videocreation.R

/**
 * View binding of `activity_video_creation`, with the revoked-licence view it includes.
 */
class ActivityVideoCreationBinding private constructor(
    val root: FrameLayout,
    val revokedLicenseParentView: RevokedLicenseBinding
) {

    class RevokedLicenseBinding(val root: View, val revokedLicenseButton: Button)

    companion object {
        /**
         * Inflates with no parent, so the root gets no layout params from a container.
         */
        fun inflate(inflater: LayoutInflater): ActivityVideoCreationBinding =
            bind(inflater.inflate(R.layout.activity_video_creation, null, false))

        /**
         * A root that is not a FrameLayout throws ClassCastException.
         */
        fun bind(view: View): ActivityVideoCreationBinding {
            // The layout must contain this id, as its button is looked up inside the found view.
            val revoked = view.findViewById<View>(R.id.revokedLicenseParentView)
            return ActivityVideoCreationBinding(
                view as FrameLayout,
                RevokedLicenseBinding(revoked, revoked.findViewById(R.id.revokedLicenseButton))
            )
        }
    }
}
