/*
 * Parcelable pair of a Uri and whether its selection changed.
 */
package com.fenriro.sdk.gallery.ui.preview

import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PreviewResult(
    val selectionChanged: Boolean,
    val uri: Uri
) : Parcelable
