package app.editor

import android.content.Context
import android.net.Uri
import com.fenriro.sdk.ve.media.AudioExtractor
import com.fenriro.sdk.ve.media.WavWriter
import java.io.File
import kotlin.math.roundToInt

/**
 * Creates a looped version of an audio file.
 *
 * [loopAudio] decodes the source, repeats it in memory and writes the result
 * to the destination file.
 */
internal class AudioLooper(
    private val context: Context,
) : AudioLoopWriter {

    override fun loopAudio(source: File, dest: File, loopCount: Double): File? {
        // Counts of one or less return the source untouched and write nothing to dest.
        if (loopCount <= 1.0) return source // No need to loop

        val uri = Uri.fromFile(source)
        // A null result means extraction failed; null is returned and dest is not written.
        val extracted = AudioExtractor.extract(
            context, uri,
            AudioExtractor.ResampleMode.AS_IS,
        ) ?: return null

        val singlePass = ByteArray(extracted.buffer.limit()).also {
            extracted.buffer.get(it)
        }

        // Fractional counts end with a partial pass. For example, 1000 bytes at 2.5 loops gives
        // 2500 bytes: two full copies plus the first 500.
        val totalBytes = (singlePass.size * loopCount).roundToInt()
        val looped = ByteArray(totalBytes)
        var offset = 0
        while (offset < totalBytes) {
            val copyLen = minOf(singlePass.size, totalBytes - offset)
            singlePass.copyInto(looped, offset, 0, copyLen)
            offset += copyLen
        }

        WavWriter.writeWav(dest, looped, extracted.channels, extracted.sampleRate)
        return dest
    }
}
