/*
 * Implements UiRequestContract for TrackData with a Fragment host. createRequest returns null, and
 * launch returns without invoking block.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.data.TrackData
import java.lang.ref.WeakReference

class TrackDataHandler : UiRequestContract<TrackData, Fragment> {

    override fun createRequest(context: Context, extras: Bundle): UiRequestContract.RequestResult<TrackData>? {
        return null
    }

    override fun launch(hostComponent: WeakReference<Fragment>, intent: Intent, block: (TrackData) -> Unit) {
    }
}
