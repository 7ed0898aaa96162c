package video

import com.fenriro.sdk.ve.domain.VideoRangeList

/**
 * True when at least one range was recorded with picture-in-picture (VideoRecordRange keeps that
 * flag behind hasAudio()).
 */
val VideoRangeList.hasAnyRecordRange: Boolean
    get() {
        return data.find { it.hasAudio() } != null
    }
