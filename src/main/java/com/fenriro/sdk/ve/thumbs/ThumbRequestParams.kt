/*
 * Describes a thumbnail request: thumb size, how many thumbs fit one screen, the maximum duration
 * a screen scale may span, and each video's uuid, source and millisecond time range.
 */
package com.fenriro.sdk.ve.thumbs

import android.net.Uri
import android.os.ParcelUuid
import com.fenriro.sdk.core.Rotation

data class ThumbRequestParams(
    val config: ThumbsConfig,
    val videoRequestParams: List<ThumbVideoRequestParams>,
) {
    data class ThumbsConfig(
        val width: Int,
        val height: Int,
        val numPerScreen: Double,
        val maxTotalDurationMs: Long,
        val fillEntireScreen: Boolean = true,
    )

    data class ThumbVideoRequestParams(
        val uuid: ParcelUuid,
        val uri: Uri,
        val videoTimeRangeMs: LongRange,
        val rotation: Rotation = Rotation.ROTATION_0,
    )
}
