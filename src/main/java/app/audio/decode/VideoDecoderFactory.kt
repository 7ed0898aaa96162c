/*
 * Chooses a video source by output type: a SurfaceEvent output goes to MovieDecoder, and a
 * CallbackEvent output goes to FFmpegVideoDecoder, which is fed the output's callback. The chosen
 * class is logged.
 */
package app.audio.decode

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.media.CallbackEvent
import com.fenriro.sdk.ve.media.FFmpegVideoDecoder
import com.fenriro.sdk.ve.media.MediaEvent
import com.fenriro.sdk.ve.media.MovieDecoder
import com.fenriro.sdk.ve.media.SurfaceEvent
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import com.fenriro.sdk.ve.media.VideoSource

object VideoDecoderFactory : VideoPlayerFactory {

    override fun create(
        context: Context,
        sourceUri: Uri,
        output: MediaEvent,
        formatListener: VideoSource.Listener
    ): VideoSource {
        // Used as an expression without else, this when must be exhaustive, so these two cases
        // cover every MediaEvent.
        val videoSource = when (output) {
            is SurfaceEvent -> MovieDecoder.create(context, sourceUri, output, formatListener)
            is CallbackEvent -> FFmpegVideoDecoder(
                context,
                sourceUri,
                0,
                output.callback,
                formatListener
            )
        }
        Log.d("VideoDecoderFactory", "Select ${videoSource::class.java.name} decoder with ${output::class.simpleName} output")
        return videoSource
    }
}
