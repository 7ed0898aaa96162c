/*
 * Parcelable arguments holding a request mode, a multi-choice flag defaulting to true, and a media
 * selection type defaulting to EMPTY.
 */
package com.fenriro.sdk.gallery.ui

import android.os.Parcelable
import app.gallery3.MediaSelectionType
import kotlinx.android.parcel.Parcelize
import app.media2.MediaRequestMode

@Parcelize
data class GalleryArgs(
    val mode: MediaRequestMode,
    val supportsMultiChoice: Boolean = true,
    val galleryMediaType: MediaSelectionType = MediaSelectionType.EMPTY
) : Parcelable
