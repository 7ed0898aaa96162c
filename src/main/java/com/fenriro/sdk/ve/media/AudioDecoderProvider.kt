/*
 * Supplies the decoders that turn a media uri into audio frames, with an overridable default that
 * yields one decoder.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.net.Uri

interface AudioDecoderProvider {

    companion object {
        /**
         * Overrides nothing, so it yields one FFmpegAudioDecoder wired to the given listeners and
         * format.
         */
        val DEFAULT: AudioDecoderProvider = object : AudioDecoderProvider {}
    }

    /**
     * Creates audio decoders for the provided uri.
     */
    fun createDecoders(
        context: Context,
        sourceUri: Uri,
        formatListener: AudioDecoder.FormatListener?,
        frameListener: AudioDecoder.FrameListener,
        outFormat: AudioDecoder.Format,
        waitForNewBuffers: Boolean = true
    ): List<AudioDecoder> {
        return listOf(FFmpegAudioDecoder(context, sourceUri, formatListener, frameListener, outFormat, waitForNewBuffers))
    }
}
