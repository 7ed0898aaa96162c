/*
 * Bundles the values used for an export: video ranges, effects, music effects, video volume,
 * cover, frame size, aspect ratio and optional resolution. The cover uri, the extra parcelable
 * data and the start callback are mutable. The cover uri defaults to Uri.EMPTY.
 */
package app.export3

import android.net.Uri
import android.os.Parcelable
import android.util.Size
import app.render.Resolutions
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects

data class ExportTaskParams(
    val videoRanges: VideoRangeList,
    val effects: Effects,
    val musicEffects: List<TimelineEffect>,
    val videoVolume: Float,
    var coverUri: Uri = Uri.EMPTY,
    val coverFrameSize: Size,
    val aspect: AspectRatio,
    val videoResolution: Resolutions.Resolution? = null,
    var additionalExportData: Parcelable? = null,
    var doOnStart: (() -> Unit)? = null
)
