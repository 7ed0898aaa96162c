package video

import com.fenriro.sdk.ve.domain.VideoRangeList

/**
 * True when at least one range of data has hasAudio() set.
 */
fun VideoRangeList.hasAnyRecordRange(): Boolean {
    return data.find { it.hasAudio() } != null
}
