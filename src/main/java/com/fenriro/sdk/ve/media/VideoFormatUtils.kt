package com.fenriro.sdk.ve.media

import android.media.MediaFormat

/** MediaCodec format values for the streams the FFmpeg extractor reports. */
internal object VideoFormatUtils {

    /** FFmpeg codec name to a MediaCodec MIME type, e.g. "h264" to video/avc. */
    fun toMimeType(codecName: String): String = when (codecName) {
        "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
        "hevc", "h265" -> MediaFormat.MIMETYPE_VIDEO_HEVC
        "mpeg4" -> MediaFormat.MIMETYPE_VIDEO_MPEG4
        "h263" -> MediaFormat.MIMETYPE_VIDEO_H263
        "vp8" -> MediaFormat.MIMETYPE_VIDEO_VP8
        "vp9" -> MediaFormat.MIMETYPE_VIDEO_VP9
        "av1" -> MediaFormat.MIMETYPE_VIDEO_AV1
        else -> "video/$codecName"
    }

    /**
     * Largest compressed frame to expect: a YUV 4:2:0 frame (1.5 bytes a pixel, 16x16 blocks for
     * AVC) over a minimum compression ratio of 2, or 4 for HEVC and VP9.
     */
    fun estimateBufferSize(mime: String, width: Int, height: Int): Int = when (mime) {
        MediaFormat.MIMETYPE_VIDEO_AVC -> ((width + 15) / 16) * ((height + 15) / 16) * 16 * 16 * 3 / 4
        MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_VP9 -> width * height * 3 / 8
        else -> width * height * 3 / 4
    }

    /**
     * Codec-specific data as MediaCodec wants it: for AVC the SPS and PPS as two buffers, each with
     * its Annex-B start code; other codecs take the data whole.
     */
    fun getInitializationData(mime: String, csd: ByteArray): List<ByteArray> {
        if (mime != MediaFormat.MIMETYPE_VIDEO_AVC) return listOf(csd)
        val starts = (0..csd.size - 4).filter {
            csd[it].toInt() == 0 && csd[it + 1].toInt() == 0 && csd[it + 2].toInt() == 0 && csd[it + 3].toInt() == 1
        }
        if (starts.size < 2) return listOf(csd)
        return starts.mapIndexed { i, start -> csd.copyOfRange(start, starts.getOrElse(i + 1) { csd.size }) }
    }
}
