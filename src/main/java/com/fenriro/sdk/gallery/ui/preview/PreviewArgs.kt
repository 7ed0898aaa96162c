/*
 * Parcelable description of one media item for a preview: its Uri, size, kind and selection state,
 * its thumbnail rectangle and a key string.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.graphics.Rect
import android.net.Uri
import android.os.Parcelable
import android.util.Size
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PreviewArgs(
    val requestKey: String,
    val isSelected: Boolean,
    val uri: Uri,
    val mediaSize: Size,
    val isVideo: Boolean,
    val thumbPos: Rect
) : Parcelable
