/*
 * Request contract for lists of URIs that never shows any UI. createRequest answers at once with
 * an empty list as Content, and launch immediately calls the block with an empty list, ignoring
 * the host and intent.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

class MultiUriContract : UiRequestContract<List<Uri>, Fragment> {
    override fun createRequest(context: Context, extras: Bundle): UiRequestContract.RequestResult<List<Uri>> {
        return UiRequestContract.RequestResult.Content(emptyList())
    }

    override fun launch(hostComponent: WeakReference<Fragment>, intent: Intent, block: (List<Uri>) -> Unit) {
        return block(emptyList())
    }
}
