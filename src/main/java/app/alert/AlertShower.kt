/*
 * Contract for showing an alert described by a VideoConfig through a FragmentManager; callbacks
 * default to no-ops and the alert stays non-cancelable unless requested.
 */
package app.alert

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.media2.VideoConfig
import java.lang.ref.WeakReference

interface AlertShower {

    fun show(
        contextRef: WeakReference<Context>,
        fragmentManager: FragmentManager,
        alertType: VideoConfig,
        cancelable: Boolean = false,
        doOnPositive: () -> Unit = {},
        doOnNegative: () -> Unit = {},
        doOnBack: () -> Unit = {}
    )
}
