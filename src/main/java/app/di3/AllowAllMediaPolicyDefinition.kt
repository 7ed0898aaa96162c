/*
 * Koin definition for a MediaAccessChecker whose check ignores the activity and the URI list and
 * grants access every time.
 */
package app.di3

import android.app.Activity
import android.net.Uri
import app.media2.MediaAccessChecker
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val AllowAllMediaPolicyDefinition: (Scope, ParametersHolder) -> MediaAccessChecker = { scope: Scope, it: ParametersHolder ->
    object : MediaAccessChecker {
        override fun checkMediaAccess(activity: Activity, mediaList: List<Uri>): Boolean {
            // Returns true even for an empty list.
            return true
        }
    }
}
