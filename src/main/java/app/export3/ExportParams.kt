/*
 * Holds every setting one export run needs as an immutable value, built through the nested
 * Builder. The Builder collects optional settings with chainable setters and supplies defaults for
 * the rest. Its build method checks that effects, video ranges, file name and destination folder
 * were set, then copies everything into an ExportParams.
 */
package app.export3

import android.net.Uri
import android.util.Size
import app.audio.decode.GifMaker
import app.render.Resolutions
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
import java.io.File
import kotlin.math.max
import kotlin.math.min

data class ExportParams(
    val resolution: Resolutions,
    val aspectRatio: AspectRatio,
    val effects: Effects,
    val videoRangeList: VideoRangeList,
    val debugEnabled: Boolean,
    val destDir: File,
    val fileExt: String = ".mp4",
    val fileName: String,
    //volume of main video
    val volumeVideo: Float,
    val musicEffects: List<TimelineEffect>,
    val extraAudioFile: Uri,
    val interactivePreviewParams: GifMaker.Params?,
    val size: Size,
) {

    /**
     * Each setter changes this builder and returns it through apply, so calls chain. size and
     * interactivePreviewParams have no setter and can be given only through this constructor.
     */
    data class Builder(
        private var resolution: Resolutions = Resolutions.OriginalResolution,
        private var debugEnabled: Boolean = false,
        private var effects: Effects? = null,
        private var videoRangeList: VideoRangeList? = null,
        private var fileName: String? = null,
        private var destDir: File? = null,
        private var volumeVideo: Float = 1f,
        private var musicEffects: List<TimelineEffect> = emptyList(),
        private var extraAudioFile: Uri = Uri.EMPTY,
        private var interactivePreviewParams: GifMaker.Params? = null,
        private var size: Size = Size(0, 0),
    ) {

        fun setEffects(effects: Effects) = apply {
            this.effects = effects
        }

        fun setVideoRangeList(videoRangeList: VideoRangeList) = apply {
            this.videoRangeList = videoRangeList
        }

        fun setDebugEnabled(debugEnabled: Boolean) = apply {
            this.debugEnabled = debugEnabled
        }

        fun setDestDir(destDir: File) = apply {
            this.destDir = destDir
        }

        /**
         * @param volumeAudio volume of main video, clamped to 0f..1f
         */
        fun setVolumeAudio(volumeAudio: Float) = apply {
            // Clamps into 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0. A NaN input passes through
            // both calls unchanged.
            this.volumeVideo = min(max(0.0f, volumeAudio), 1.0f)
        }

        fun setFileName(fileName: String) = apply {
            this.fileName = fileName
        }

        fun setMusicEffects(musicEffects: List<TimelineEffect>) = apply { this.musicEffects = musicEffects }

        fun setExtraAudioFile(extraAudioTrack: Uri) = apply { this.extraAudioFile = extraAudioTrack }

        /**
         * Throws IllegalArgumentException with the given message on the first required field that
         * is still null, checked in the order effects, ranges, file name, folder.
         */
        fun build(): ExportParams {
            // The aspect ratio cannot be set here, so every built ExportParams gets
            // AspectRatio(0.0).
            val aspectRatio = AspectRatio(0.0)
            val effects = requireNotNull(effects) { "'effects' must be set!" }
            val videoRangeList = requireNotNull(videoRangeList) { "'videoRanges' must be set!" }
            val fileName = requireNotNull(fileName) { "'fileName' must be set!" }
            val destDir = requireNotNull(destDir) { "'destDir' must be set!" }
            // fileExt is not passed, so built params always take the .mp4 default.
            return ExportParams(
                resolution = resolution,
                aspectRatio = aspectRatio,
                effects = effects,
                videoRangeList = videoRangeList,
                debugEnabled = debugEnabled,
                volumeVideo = volumeVideo,
                fileName = fileName,
                musicEffects = musicEffects,
                extraAudioFile = extraAudioFile,
                destDir = destDir,
                size = size,
                interactivePreviewParams = interactivePreviewParams,
            )
        }

    }
}
