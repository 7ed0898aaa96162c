/*
 * Scans an extractor's whole track and lists the timestamps of key frames.
 */
package com.fenriro.sdk.ve.media

internal object KeyFrameReader {

    @JvmStatic
    fun getKeyFrameTimestamps(sourceExtractor: FFmpegMediaExtractor): List<Long> {
        val timestamps = runCatching {
            // Time 0 is always included; the set removes duplicate times.
            mutableSetOf(0L).apply {
                sourceExtractor.seekTo(Long.MIN_VALUE)
                while (sourceExtractor.advance()) {
                    if (sourceExtractor.isIFrame()) {
                        add(sourceExtractor.currentSampleTime)
                    }
                }
                // Rewinds to the start once the scan completes.
                sourceExtractor.seekTo(Long.MIN_VALUE)
            }.toList()
        }

        // Any failure yields an empty list, without the 0 entry.
        return timestamps.getOrDefault(emptyList())
    }
}
