/*
 * Watches the external MediaStore files Uri, including its descendant Uris, and calls
 * listener.invalidate on every reported change, self-notifications included. register and
 * unregister must be called in pairs. unregister also calls invalidate once more after detaching.
 */
package app.gallery4

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import app.media.gallery.Invalidatable

class MediaStoreObserver(
    private val context: Context,
    private val listener: Invalidatable
) : Registrable {

    /**
     * Handler() binds to the Looper of the thread that builds it, so construct this on a Looper
     * thread; onChange then runs on that thread.
     */
    private val observer = ContentChangeObserver(Handler())

    override fun register() {
        context.contentResolver.registerContentObserver(
            contentUri,
            true,
            observer
        )
    }

    override fun unregister() {
        context.contentResolver.unregisterContentObserver(observer)
        listener.invalidate()
    }

    inner class ContentChangeObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            listener.invalidate()
        }

        override fun deliverSelfNotifications(): Boolean {
            return true
        }
    }

    companion object {
        private val contentUri: Uri = MediaStore.Files.getContentUri("external")
    }
}
