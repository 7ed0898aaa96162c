/*
 * Runs one video export, retries it at most twice, and wraps the outcome in a Result. export()
 * builds the output URI and calls exportWithFallback(), which gets a fresh VideoExporter for each
 * attempt. On a decoding error it retries once with the decode fallback flag set. On an encoding
 * error it retries once after advancing the codec profile. After the file is written, export()
 * makes an optional GIF preview and reads the duration back, and cancel() stops the exporter last
 * stored in the exporter field.
 */
package app.export

import android.content.Context
import android.net.Uri
import android.util.Log
import app.audio.decode.GifMaker
import app.export3.CodecConfigStore
import app.export3.ExportParams
import app.export3.ExportProgressListener
import app.mask.video.RendererFactory
import app.media.CodecProfile
import app.media.MediaDurationReader
import com.fenriro.sdk.export.data.ExportedVideo
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import effects.util.FeatureFlags
import errors.CauseWrapperException
import errors.EncodingException

class ExportTask2(
    private val videoDecoderFactory: VideoPlayerFactory,
    private val maskFactory: RendererFactory,
    private val gifMaker: GifMaker,
    private val settingsProvider: CodecConfigStore,
    private val videoDurationExtractor: MediaDurationReader
) {

    /**
     * Volatile so that cancel() sees the exporter most recently stored by obtainExporter().
     */
    @Volatile
    private var exporter: VideoExporter? = null

    init {
        if (!FeatureFlags.isFlagOneEnabled()) {
            Log.w("EditorLicense", "The token doesn't support the Export API!")
        }
    }

    /**
     * Waits until the previous exporter's run has released its lock, and only then replaces it
     * with a new exporter for cancel() to target.
     */
    private fun obtainExporter(): VideoExporter {
        exporter?.awaitIdle()
        exporter = null

        return VideoExporter().also {
            exporter = it
        }
    }

    /**
     * Each flag lets its fallback run once, so there are at most three attempts. For example, a
     * decoding error is followed by an encoding error on the retry. mediaFormat is passed as null,
     * so the exporter derives its own format.
     */
    private fun exportWithFallback(
        context: Context,
        params: ExportParams,
        sourceUri: Uri,
        listener: ExportProgressListener,
        decodeFallbackUsed: Boolean,
        encodeFallbackUsed: Boolean
    ) {
        try {
            val exporter = obtainExporter()
            exporter.runExport(
                context,
                listener,
                videoDecoderFactory,
                maskFactory,
                sourceUri.toString(),
                params,
                mediaFormat = null,
                decodeFallbackUsed,
            )
        } catch (ex: CauseWrapperException) {
            // Once the decode fallback has been used, the error is rethrown to export().
            Log.d(TAG, "Error while decoding", ex.cause)
            if (!decodeFallbackUsed) {
                exportWithFallback(
                    context,
                    params,
                    sourceUri,
                    listener,
                    decodeFallbackUsed = true,
                    encodeFallbackUsed
                )
            } else {
                throw ex
            }
        } catch (ex: EncodingException) {
            Log.d(TAG, "Error while encoding", ex.cause)
            // If advanceProfile() reports no further profile, or the encode fallback already
            // counts as used, the error is rethrown.
            if (!encodeFallbackUsed && CodecProfile.advanceProfile()) {
                exportWithFallback(
                    context,
                    params,
                    sourceUri,
                    listener,
                    decodeFallbackUsed,
                    encodeFallbackUsed = true
                )
                // Runs only after the retried export returns. An exception thrown by the retry
                // skips saving the profile.
                settingsProvider.codecConfig = CodecProfile.currentCodec
            } else {
                throw ex
            }
        }
    }

    /**
     * The output is destDir with fileName + fileExt appended as one path segment; for example,
     * "clip" and ".mp4" give a last segment "clip.mp4". Any Exception from the export, the preview
     * or the duration read is logged and returned as Result.failure.
     */
    fun export(context: Context, params: ExportParams, listener: ExportProgressListener): Result<ExportedVideo> =
        try {
            val sourceUri =
                Uri.parse(params.destDir.toString()).buildUpon().appendPath(params.fileName + params.fileExt).build()

            // When isNotHevc is true, the encode fallback counts as already used, so encoding
            // errors are rethrown without trying another profile.
            val isNotHevc = settingsProvider.isNotHevc
            exportWithFallback(
                context,
                params,
                sourceUri,
                listener,
                decodeFallbackUsed = false,
                isNotHevc
            )
            val interactivePreviewParams = params.interactivePreviewParams
            // Uri.EMPTY when no preview params are given or when makeGif left no file at destFile.
            val interactivePreviewUri = if (interactivePreviewParams != null) {
                gifMaker.makeGif(sourceUri.toString(), interactivePreviewParams)
                with(interactivePreviewParams.destFile) {
                    if (exists()) {
                        Uri.fromFile(this) ?: Uri.EMPTY
                    } else {
                        Uri.EMPTY
                    }
                }
            } else {
                Uri.EMPTY
            }

            val width = params.size.width
            val height = params.size.height
            val extraAudioFile = params.extraAudioFile
            val durationMs = videoDurationExtractor.getDurationMs(context, sourceUri)

            Result.success(
                ExportedVideo(sourceUri, width, height, extraAudioFile, interactivePreviewUri, durationMs)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error while export", e)
            Result.failure(e)
        }

    /**
     * Does nothing before the first exporter has been created.
     */
    fun cancel() {
        exporter?.cancel()
    }

    private companion object {
        private const val TAG = "ExportTask"
    }
}
