package video

import com.fenriro.sdk.ve.domain.VideoRangeList

/**
 * True when at least one element of a() matches c().
 */
val VideoRangeList.hasAnyRecordRange: Boolean
    get() {
        return a().find { it.c() } != null
    }
