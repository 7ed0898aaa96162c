/*
 * Provides a new FFmpegGifDecoder for each uri; every decoder shares this factory's context and
 * frame cache.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri
import app.effects.render.FrameDecoder
import app.effects.render.FrameDecoderProvider

class GifDecoderFactory(private val context: Context, private val frameCache: FrameCache) : FrameDecoderProvider {
    override fun createDecoder(uri: Uri): FrameDecoder {
        return FFmpegGifDecoder(context, uri, frameCache)
    }

}
