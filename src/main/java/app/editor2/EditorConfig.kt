/*
 * Holds the editor's settings as immutable values with defaults, plus two derived flags: one for
 * the colour-effects asset path and one for whether any interaction type is on. Construction fails
 * when both gallery media types are disabled. As a result, every instance lets the gallery offer
 * at least one of video or image.
 */
package app.editor2

/**
 * As a data class, copy() builds a new instance through this constructor, so the gallery check in
 * init runs again for each copy.
 */
data class EditorConfig(
    val minTotalVideoDurationMs: Long = 1000,
    val maxTotalVideoDurationMs: Long = 120000,
    val maxMediaSources: Int = 50,
    val trimmerMinSourceVideoDurationMs: Long = 300,
    val trimmerActionVibrationDurationMs: Long = 3,
    val trimmerTimelineOneScreenDurationMs: Long = 10000,
    val slideShowSourceVideoDurationMs: Long = 3000,
    val slideShowFromGalleryAnimationEnabled: Boolean = true,
    val slideShowFromPhotoAnimationEnabled: Boolean = true,
    val editorSupportsTimeEffects: Boolean = true,
    val editorSupportsMaskEffects: Boolean = true,
    val editorSupportsVisualEffects: Boolean = true,
    val editorSupportsMusicMixer: Boolean = true,
    val editorFenriroColorEffectsAssetsPath: String? = "luts",
    val gallerySupportsVideo: Boolean = true,
    val gallerySupportsImage: Boolean = true,
    val textOnVideoMaxSymbols: Int = -1,
    val supportsInteractionQuestion: Boolean = false,
    val supportsInteractionQuiz: Boolean = false,
    val supportsInteractionInterest: Boolean = false,
    val supportsInteractionPoll: Boolean = false,
    val stickersApiKey: String = "<-- Paste Giphy key here to load gif images -->",
    val stickersApiUrl: String = "https://api.giphy.com/v1/stickers/",
    val supportsStickersOnVideo: Boolean = true,
    val supportsTextOnVideo: Boolean = true,
    val showEditorConfig: Boolean = false,
    val supportsTrimRecordedVideo: Boolean = true,
    val supportsTransitions: Boolean = false,
    val giphyRating: String = "",
    val supportsBlurEffect: Boolean = true
) {

    // This is true only for a non-null, non-empty path. The default "luts" gives true, while null
    // gives false.
    val hasEditorFenriroColorEffectsAssetsPath: Boolean
        get() = editorFenriroColorEffectsAssetsPath.isNullOrEmpty().not()

    // This is false only when all four interaction flags are false, which is the case with the
    // defaults.
    val hasAnyInteraction: Boolean
        get() = supportsInteractionQuestion ||
                supportsInteractionQuiz ||
                supportsInteractionInterest ||
                supportsInteractionPoll

    // This throws a plain IllegalArgumentException, not EditorConfigException. For example,
    // video=false with image=true passes, but both false throws.
    init {
        if (gallerySupportsVideo.not() && gallerySupportsImage.not())
            throw IllegalArgumentException("Either \"gallerySupportsVideo\" or \"gallerySupportsImage\" should be enabled in EditorConfig")
    }
}
