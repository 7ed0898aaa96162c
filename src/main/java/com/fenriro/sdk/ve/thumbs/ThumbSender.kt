/*
 * Outlet through which the collector thread reports metadata, errors and thumbnail maps, and
 * cancels anything still pending.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.ParcelUuid

internal interface ThumbSender {
    fun cancelPending()
    fun sendMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta)
    fun sendError(error: Throwable)
    fun sendThumbs(data: Map<ParcelUuid, MutableList<Bitmap?>>)
}
