/*
 * Delivers one thumbnail bitmap, possibly null, for a video uuid and slot index.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

internal interface ThumbResultListener {
    fun onThumbnail(uuid: ParcelUuid, index: Int, bitmap: Bitmap?)
}
