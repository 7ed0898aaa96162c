/*
 * Receives a collector's thumbnails, metadata and errors; onError ignores errors unless
 * overridden.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

internal interface ThumbCollectorCallback {

    fun onThumbs(thumbs: Map<ParcelUuid, List<Bitmap?>>)

    fun onMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta)

    fun onError(error: Throwable) = Unit
}
