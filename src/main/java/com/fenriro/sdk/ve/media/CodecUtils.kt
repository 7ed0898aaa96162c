/*
 * Video codec helpers: parse codec-specific data into initialization buffers, estimate an input
 * buffer size from frame dimensions, and map codec names to MIME types.
 */
package com.fenriro.sdk.ve.media

import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.video.AvcConfig
import com.google.android.exoplayer2.video.HevcConfig

internal object CodecUtils {

    fun getInitializationData(mime: String, csd: ByteArray): List<ByteArray> {
        // AVC and HEVC data is parsed with ExoPlayer; any parse failure, or any other MIME, falls
        // back to the raw csd as one buffer.
        return runCatching {
            val bb = ParsableByteArray(csd)
            when (mime) {
                "video/avc" -> AvcConfig.parse(bb).initializationData
                "video/hevc" -> HevcConfig.parse(bb).initializationData
                else -> listOf(csd)
            }
        }.getOrElse { listOf(csd) }
    }

    fun estimateBufferSize(mime: String, width: Int, height: Int): Int {
        val (size, multiplier) = when (mime) {
            // AVC frames are rounded up to whole 16x16 macroblocks
            "video/avc" -> ((width + 15) / 16 * ((height + 15) / 16) * 16 * 16) to 2
            "video/hevc" -> (width * height) to 4
            else -> (width * height) to 1
        }

        // E.g. 1920x1080 AVC: 120*68*256 = 2088960 bytes, times 3 over 4 gives 1566720.
        return size * 3 / (multiplier * 2)
    }

    /**
     * "h264" becomes "video/avc"; other names are prefixed unchanged.
     */
    fun toMimeType(codecName: String): String =
        "video/" + codecName.replace("h264", "avc")
}
