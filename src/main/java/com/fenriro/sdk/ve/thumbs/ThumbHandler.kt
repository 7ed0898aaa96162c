/*
 * Implements ThumbSender by posting each meta, error or thumbs map as a Message and handing it to
 * the consumer in handleMessage, on the thread whose Looper the no-argument Handler constructor
 * bound. The consumer is held weakly, so once it is collected, queued messages are silently
 * dropped.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import android.os.ParcelUuid
import java.lang.ref.WeakReference

internal class ThumbHandler(
    consumer: ThumbCollectorCallback,
) : Handler(), ThumbSender {
    private val consumerRef = WeakReference(consumer)

    /**
     * A null token removes every pending callback and message, so nothing queued before an
     * interrupt reaches the consumer.
     */
    override fun cancelPending() {
        removeCallbacksAndMessages(null)
    }

    override fun sendMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        sendMessage(obtainMessage(WHAT_META, meta))
    }

    override fun sendError(error: Throwable) {
        sendMessage(obtainMessage(WHAT_ERROR, error))
    }

    override fun sendThumbs(data: Map<ParcelUuid, MutableList<Bitmap?>>) {
        sendMessage(obtainMessage(WHAT_THUMBS, data))
    }

    override fun handleMessage(msg: Message) {
        val consumer = consumerRef.get() ?: return
        when (msg.what) {
            WHAT_META -> consumer.onMeta(msg.obj as ThumbCollectorThread.ResultVideoThumbsMeta)
            WHAT_ERROR -> consumer.onError(msg.obj as Throwable)
            WHAT_THUMBS ->
                @Suppress("UNCHECKED_CAST")
                consumer.onThumbs(msg.obj as Map<ParcelUuid, List<Bitmap?>>)
        }
    }

    companion object {
        private const val WHAT_META = 1
        private const val WHAT_THUMBS = 2
        private const val WHAT_ERROR = 3
    }
}
