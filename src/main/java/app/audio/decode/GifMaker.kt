/*
 * Cuts a time range from a video with ffmpeg and encodes it to GIF, scaling it, optionally looping
 * back in reverse, setting the frame rate and optionally palette-dithering. A failed run deletes
 * the destination file, and the elapsed time is logged either way.
 */
package app.audio.decode

import android.os.SystemClock
import android.util.Log
import java.io.File

class GifMaker(private val runner: FFmpegRunner) {

    data class Params(
        val destFile: File,
        val sourceVideoRangeMs: LongRange = 0L..1000L,
        val fps: Int = 15,
        val width: Int = 240,
        val useDithering: Boolean = true,
        val reverse:Boolean = true
    )

    /**
     * Function for GIF creation.
     */
    fun makeGif(
        srcVideoPath: String,
        params: Params,
        overwrite: Boolean = false
    ): Boolean {
        Log.d("GifMaker", "Make gif with params: $params")
        return listOfNotNull(
            "-ss",          "${params.sourceVideoRangeMs.first}ms",
            "-t",           "${params.sourceVideoRangeMs.last - params.sourceVideoRangeMs.first}ms",
            "-i",           srcVideoPath,
            "-filter_complex",
            "scale=${params.width}:-1:flags=lanczos," +
            /*for backward endless animation*/(if (params.reverse)"split[rsrc][rtmp];[rtmp]trim=start_frame=1:end_frame=29,setpts=PTS-STARTPTS,reverse[reversed];[rsrc][reversed]concat,"  else "")  +
            "fps=${params.fps}"                    +
            (if (params.useDithering) ",split[psrc0][psrc1];[psrc0]palettegen[palette];[psrc1][palette]paletteuse" else ""),

            if (overwrite) "-y" else null,
            params.destFile.absolutePath
        ).toTypedArray().let { cmd ->
            // measure
            val now = SystemClock.elapsedRealtime()
            //execute
            runner.execute(*cmd).run {
                val err = errorStream.reader().readText()
                if (waitFor() != 0) {
                    Log.e("GifMaker", "ERROR $err")
                    //clean up failed result of GIF creation
                    params.destFile.delete()
                    false
                } else true
            }.also {
                val time = SystemClock.elapsedRealtime() - now
                Log.d("GifMaker", "Gif exported in $time ms")
            }
        }
    }

    companion object
}
