/*
 * Holds the camera screen's settings: recording duration limits in milliseconds, feature toggles,
 * asset folder paths for masks and color effects, facing behavior, and the selectable video
 * durations. The has* helpers reduce nullable path strings to simple checks, treating null and
 * empty alike.
 */
package camera

import app.camera.ViewSizeMode

/**
 * The videoDurations default is built from the max duration passed at construction, so later
 * assignments to maxRecordedTotalVideoDurationMs leave the list unchanged. With all defaults it is
 * 120000, 60000, 30000, 15000.
 */
data class CameraConfig(
    val minRecordedTotalVideoDurationMs: Long = DEFAULT_MIN_TOTAL_RECORDED_DURATION_MS,
    var maxRecordedTotalVideoDurationMs: Long = DEFAULT_MAX_TOTAL_RECORDED_DURATION_MS,
    val supportsFlashlight: Boolean = true,
    val supportsMuteMic: Boolean = true,
    val supportsMultiRecords: Boolean = true,
    val takePhotoOnTap: Boolean = false,
    val supportsSpeedRecording: Boolean = true,
    val supportsExternalMusic: Boolean = true,
    val minRecordedChunkVideoDurationMs: Long = DEFAULT_MIN_RECORDED_CHUNK_DURATION_MS,
    val fenriroMaskBeauty: String? = "Beauty",
    val fenriroMasksAssetsPath: String? = "effects",
    val fenriroColorEffectsAssetsPath: String? = "luts",
    val textOnMaskColorCountOnPage: Int = -1,
    val showCameraInfoAndPerformance: Boolean = false,
    val switchFacingOnDoubleTap: Boolean = true,
    val cameraFpsMode: ViewSizeMode = ViewSizeMode.getDefault(),
    val isStartFrontFacingFirst: Boolean = true,
    val isSaveLastCameraFacing: Boolean = true,
    val supportsSwitchFacing: Boolean = true,
    val supportsAudioRateEqualsVideoSpeed: Boolean = false,
    val supportsGallery: Boolean = true,
    val videoDurations: List<Long> = listOf(
        maxRecordedTotalVideoDurationMs,
        60000,
        30000,
        15000
    ),
) {
    fun hasMasksAssetsPath(): Boolean = !fenriroMasksAssetsPath.isNullOrEmpty()

    fun hasColorEffectsAssetsPath(): Boolean = !fenriroColorEffectsAssetsPath.isNullOrEmpty()

    /**
     * Requires the masks path as well: if the masks path is null, a beauty name of "Beauty" still
     * gives false.
     */
    fun hasBeautyMask(): Boolean = hasMasksAssetsPath() && !fenriroMaskBeauty.isNullOrEmpty()

    companion object {
        private const val DEFAULT_MIN_TOTAL_RECORDED_DURATION_MS = 3000L
        private const val DEFAULT_MAX_TOTAL_RECORDED_DURATION_MS = 120000L
        private const val DEFAULT_MIN_RECORDED_CHUNK_DURATION_MS = 1000L
    }
}
