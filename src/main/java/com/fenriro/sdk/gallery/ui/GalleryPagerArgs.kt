/*
 * Parcelable pager options: video and images both allowed by default, item count bounded from 1 to
 * Int.MAX_VALUE, and NORMAL mode.
 */
package com.fenriro.sdk.gallery.ui

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import app.media2.MediaRequestMode

@Parcelize
data class GalleryPagerArgs(
    val supportsVideo: Boolean = true,
    val supportsImage: Boolean = true,
    val maxItems: Int = Int.MAX_VALUE,
    val minItems: Int = 1,
    val mode: MediaRequestMode = MediaRequestMode.NORMAL
) : Parcelable
