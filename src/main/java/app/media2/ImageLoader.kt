/*
 * Image-loading contract for Uris: most methods push the result straight into an ImageView, with
 * optional placeholders, circle cropping, corner radius or cache skipping. Drawable results reach
 * callers through onResourceReady callbacks.
 */
package app.media2

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

interface ImageLoader {
    fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        cornerRadiusPx: Int = 0,
        skipCache: Boolean = false
    )

    fun loadImageWithSize(
        view: ImageView,
        uri: Uri,
        isCircle: Boolean,
        with: Int,
        height: Int
    )

    fun loadDrawable(
        view: ImageView,
        uri: Uri,
        onResourceReady: (Drawable) -> Unit
    )

    /**
     * Unlike the view-based methods, this one hands back the Bitmap as its return value instead of
     * through a view or callback.
     */
    fun loadBitmap(uri: Uri, skipCache: Boolean): Bitmap
    fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int? = null,
        errorPlaceholderRes: Int? = null,
        isCircle: Boolean = false,
        onResourceReady: (Drawable) -> Unit = {},
        onFailed: () -> Unit = {}
    )
}
