package video

import com.fenriro.sdk.ve.domain.VideoRangeList

/**
 * True when at least one range of data has isPipApplied() set.
 */
fun VideoRangeList.hasPipAppliedRange(): Boolean {
    return data.find { it.isPipApplied() } != null
}
