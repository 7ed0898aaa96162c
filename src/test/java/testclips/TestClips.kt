package testclips

import android.content.Context
import app.audio.decode.FFmpegExecutable
import app.audio.decode.FFmpegRunner
import java.io.File

/**
 * Links Debian's ffmpeg where the app runs it and writes [file]: a 10 fps test pattern of
 * [seconds] in MPEG-4, with a key frame every [keyFrameEvery] frames when given.
 */
fun makeTestClip(context: Context, file: File, seconds: Int, size: String = "64x48", keyFrameEvery: Int? = null): File {
    FFmpegExecutable.link(context)
    val keyFrames = keyFrameEvery?.let { arrayOf("-g", it.toString()) } ?: emptyArray()
    FFmpegRunner(context).execute(
        "-y", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10", "-t", seconds.toString(), "-c:v", "mpeg4",
        *keyFrames, file.path
    ).waitFor()
    return file
}
