/*
 * Timeline placement shared by music items: identity, start and duration in milliseconds, and
 * track index.
 */
package effects.music

import android.os.ParcelUuid

interface MusicTimelineItem {
    val uuid: ParcelUuid
    val startOnTimelineMs: Long
    val effectDurationMs: Long
    val timelineIndex: Int
}
