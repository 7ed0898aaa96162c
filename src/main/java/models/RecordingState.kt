package models

/**
 * Voice recording started ([canRecord]) or stopped at [startMs] of the video.
 */
data class RecordingState(val canRecord: Boolean, val startMs: Int)
