/*
 * Builds a single ExportParams holding the whole effects, range list, music effects and video
 * volume, so the returned list always has exactly one entry. The destination comes from exportDir
 * through androidx toFile, which throws IllegalArgumentException unless the uri has the file
 * scheme. A new file name is asked of the helper on each call.
 */
package app.export3

import android.net.Uri
import androidx.core.net.toFile
import app.media.MediaFileNameHelper
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects

/**
 * Plans one export of the whole timeline into [exportDir], named by the date of the export.
 */
internal class DefaultExportPlanner(
    private val exportDir: Uri,
    private val fileNameHelper: MediaFileNameHelper,
) : ExportPlanner {

    override fun plan(
        effects: Effects,
        videoRangeList: VideoRangeList,
        musicEffects: List<TimelineEffect>,
        videoVolume: Float
    ): List<ExportParams> = listOf(
        ExportParams.Builder()
            .setEffects(effects)
            .setVideoRangeList(videoRangeList)
            .setMusicEffects(musicEffects)
            .setVolumeAudio(videoVolume)
            .setDestDir(exportDir.toFile())
            .setFileName(fileNameHelper.createExportName())
            .build()
    )
}
