package testclips

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import app.audio.decode.FFmpegExecutable
import app.audio.decode.FFmpegRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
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

/**
 * Writes [file]: [seconds] of a [hz] sine in AAC (by Debian's ffmpeg), and tells Robolectric's
 * MediaExtractor its audio track and duration.
 */
fun makeTestTone(context: Context, file: File, seconds: Double, hz: Int = 440, rate: Int = 44100, channels: Int = 1): File {
    FFmpegExecutable.link(context)
    FFmpegRunner(context).execute(
        "-y", "-f", "lavfi", "-i", "sine=frequency=$hz:sample_rate=$rate:duration=$seconds",
        "-ac", channels.toString(), "-c:a", "aac", file.path
    ).waitFor()
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
    format.setLong(MediaFormat.KEY_DURATION, (seconds * 1_000_000).toLong())
    for (source in listOf(DataSource.toDataSource(file.path), DataSource.toDataSource(context, Uri.fromFile(file), null))) {
        ShadowMediaExtractor.addTrack(source, format, ByteArray(16))
    }
    return file
}
