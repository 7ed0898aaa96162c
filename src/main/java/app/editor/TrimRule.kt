/*
 * Holds trim duration limits. The default durationRange spans the min to the max video duration,
 * and Range rejects a min above the max.
 */
package app.editor

import android.util.Range

data class TrimRule(
    val maxVideoDurationMs: Long,
    val minVideoDurationMs: Long,
    val minItemDurationMs: Long,
    val durationRange: Range<Long> =
        Range(minVideoDurationMs, maxVideoDurationMs)
)
