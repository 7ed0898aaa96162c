package com.fenriro.sdk.ve.media

import ie.d0_2
import je.a_2
import je.f_2

internal object CodecUtils {

    fun getInitializationData(mime: String, csd: ByteArray): List<ByteArray> {
        // If parsing fails, or the mime is neither AVC nor HEVC, the raw csd is returned as the
        // only entry.
        return runCatching {
            val bb = d0_2(csd)
            when (mime) {
                "video/avc" -> a_2.b(bb).a
                "video/hevc" -> f_2.a(bb).a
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

        // The base is width*height*3/2, divided by the multiplier. For 1920x1080 AVC: 120*68*256 =
        // 2088960, giving 1566720.
        return size * 3 / (multiplier * 2)
    }

    /**
     * For example, "h264" becomes "video/avc" and "hevc" becomes "video/hevc".
     */
    fun toMimeType(codecName: String): String =
        "video/" + codecName.replace("h264", "avc")
}
