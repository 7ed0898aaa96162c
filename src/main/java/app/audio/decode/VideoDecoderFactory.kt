package app.audio.decode

import android.content.Context
import android.net.Uri
import android.util.Log
import com.fenriro.sdk.ve.media.FFmpegVideoDecoder
import com.fenriro.sdk.ve.media.a_2
import com.fenriro.sdk.ve.media.f_2
import com.fenriro.sdk.ve.media.g_2
import com.fenriro.sdk.ve.media.h_2
import com.fenriro.sdk.ve.media.x_2
import com.fenriro.sdk.ve.media.y_2

object VideoDecoderFactory : y_2 {

    override fun a(
        context: Context,
        sourceUri: Uri,
        output: g_2,
        formatListener: x_2.a_2
    ): x_2 {
        // This when has no else branch, so it compiles only while output has just these two
        // subtypes. A new subtype must get a branch here.
        val videoSource = when (output) {
            is h_2 -> a_2.d(context, sourceUri, output, formatListener)
            is f_2 -> FFmpegVideoDecoder(
                context,
                sourceUri,
                0,
                output.a(),
                formatListener
            )
        }
        // Logs which decoder class was picked for which output type.
        Log.d("VideoDecoderFactory", "Select ${videoSource::class.java.name} decoder with ${output::class.simpleName} output")
        return videoSource
    }
}
