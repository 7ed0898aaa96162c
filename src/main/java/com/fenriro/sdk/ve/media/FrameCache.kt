/*
 * Cache of frame buffers keyed by source uri and frame index, which can drop all frames of one
 * uri.
 */
package com.fenriro.sdk.ve.media

import android.net.Uri
import app.render.CacheRegistry
import java.nio.ByteBuffer

interface FrameCache: CacheRegistry.Cache<FrameCache.CacheKey, ByteBuffer> {
    data class CacheKey(val uri: Uri, val frameIndex: Int)

    fun invalidate(uri: Uri)
}
