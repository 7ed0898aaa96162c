/*
 * Sealed Parcelable base for gallery items with URI and name.
 */
package com.fenriro.sdk.core.media.gallery

import android.net.Uri
import android.os.Parcelable

sealed class SimpleGalleryResource : Parcelable {
    abstract val sourceUri: Uri
    abstract val displayName: String?
}
