/*
 * Turns one picture, given as a Uri or a Bitmap, into a short slideshow video file and describes
 * it as a VideoRecordRange. Both save methods run under a private scope's context, build
 * SlideShowParams with a size and the configured slide duration, and call SlideShowTask.makeVideo
 * to write the file. The Uri path sizes the video from the picture's bounds and EXIF rotation; the
 * Bitmap path uses the record resolution and the provided aspect ratio. release cancels that
 * context.
 */
package app.stories

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import app.android.openReadDescriptor
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.media.VideoDetails
import app.media2.AspectRatioProvider
import app.media2.MediaSaver
import app.media2.ViewMode
import app.render.AppDispatchers
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.render.isVertical
import app.slide.MediaItem
import app.slide.SlideShowTask
import app.slide.SlideShowTask.SlideShowParams
import app.ui.AspectRatio2
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRecordRange
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.io.File

class StoriesMaker(
    private val sessionHelper: EditorApi,
    private val editorConfig: EditorConfig,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val context: Context,
) : MediaSaver {
    /**
     * Every save runs under this context; nothing reassigns it, so once release cancels it, it
     * stays cancelled.
     */
    private var scope = CoroutineScope(
        AppDispatchers.defaultDispatcher
    )

    /**
     * The temp file is named by the Uri's hash string, so the same Uri maps to the same name. Any
     * exception is logged and gives null, and so does a file that does not exist after the call.
     */
    override suspend fun saveFromUri(uri: Uri): VideoRecordRange? {
        return withContext(scope.coroutineContext) {
            val file: File? = try {
                val tempFile = File(
                    sessionHelper.tempDirectory,
                    sessionHelper.getHashString(uri)
                )
                makeVideoFileFromPictureUri(uri, tempFile)
                tempFile.takeIf { it.exists() }
            } catch (ex: Exception) {
                Log.e(TAG, "createVideo", ex)
                null
            }

            // Typed SLIDESHOW, with the same configured duration used to build the video and no
            // picture-in-picture.
            file?.let {
                VideoRecordRange(
                    durationMs = editorConfig.slideShowSourceVideoDurationMs,
                    speed = DEFAULT_SPEED,
                    sourceUri = Uri.fromFile(File(it.absolutePath)),
                    type = ViewMode.SLIDESHOW,
                    pipApplied = false
                )
            }
        }
    }

    /**
     * Writes to the session's output path in the files directory and returns the file without an
     * existence check; the range is typed CAMERA.
     */
    override suspend fun saveFromBitmap(bitmap: Bitmap): VideoRecordRange? {
        return withContext(scope.coroutineContext) {
            val file: File? = try {
                val tempFile = File(sessionHelper.filesDirectory, sessionHelper.outputPath)
                makeVideoFileFromPictureBitmap(bitmap, tempFile)
                tempFile
            } catch (ex: Exception) {
                Log.e(TAG, "createVideo", ex)
                null
            }

            file?.let {
                VideoRecordRange(
                    durationMs = editorConfig.slideShowSourceVideoDurationMs,
                    speed = DEFAULT_SPEED,
                    sourceUri = Uri.fromFile(File(it.absolutePath)),
                    type = ViewMode.CAMERA,
                    pipApplied = false
                )
            }
        }
    }

    override fun release() {
        scope.coroutineContext.cancel()
    }

    /**
     * Runs on the IO dispatcher; the size comes from the record resolution fitted to the provided
     * aspect ratio, not from the bitmap's own dimensions.
     */
    private suspend fun makeVideoFileFromPictureBitmap(bitmap: Bitmap, outputFile: File) {
        withContext(Dispatchers.IO) {
            val resolution = mediaResolutionProvider.getRecordResolution()
            val mediaSize: Size = mediaSizeResolver.resolveSize(
                resolution = resolution,
                aspectRatio = aspectRatioProvider.provide()
            )
            val slideShowParams: SlideShowParams = SlideShowParams.create(
                context = context,
                size = mediaSize,
                destFile = outputFile,
                sources = listOf(
                    MediaItem.Picture(
                        source = bitmap,
                        durationMs = editorConfig.slideShowSourceVideoDurationMs
                    )
                ),
                animationEnabled = editorConfig.slideShowFromPhotoAnimationEnabled
            )
            SlideShowTask.makeVideo(slideShowParams)
        }
    }


    private suspend fun makeVideoFileFromPictureUri(picture: Uri, outputFile: File) {
        // A bounds-only decode reads width and height without loading pixels; if it fails they
        // stay -1 and no video is made.
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        var orientation: Int? = null
        // With no descriptor the method returns without writing, which the caller sees as a
        // missing file.
        val descriptor = context.openReadDescriptor(picture) ?: return
        descriptor.use { BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, opts) }
        if (opts.outHeight != -1 && opts.outWidth != -1) {
            // A second descriptor is opened because use closed the first; if it fails, orientation
            // stays null and the picture counts as unrotated.
            context.openReadDescriptor(picture)?.use {
                orientation = ExifInterface(it.fileDescriptor).rotationDegrees
            }

            // Rotated pictures swap width and height; both are rounded up to even values
            val (width, height) = if (orientation == 90 || orientation == 270) {
                // E.g. a 3001x2000 picture rotated by 90 gives width 2000 and height 3002.
                roundUpToEven(opts.outHeight) to roundUpToEven(opts.outWidth)
            } else {
                roundUpToEven(opts.outWidth) to roundUpToEven(opts.outHeight)
            }

            val width2 = width
            val height2 = height


            // Width over height, e.g. 2000/3002 gives about 0.666.
            val aspectRatio = AspectRatio(width2.toDouble() / height2.toDouble())
            val resolution = mediaResolutionProvider.getRecordResolution()
            // The picture size is kept when its height fits, and for horizontal ratios its width
            // too (a vertical picture's width is below its height). Otherwise it is scaled down.
            // E.g. with resolution.size 1920, 1080x1920 is kept and 1082x2400 and 2400x1082 are
            // resolved.
            val isSizeValid: Boolean =
                (aspectRatio.isVertical || width2 <= resolution.size) && height2 <= resolution.size
            val resultResolution: Size = if (isSizeValid) {
                Size(width2, height2)
            } else {
                mediaSizeResolver.resolveSize(
                    resolution = resolution,
                    aspectRatio = aspectRatio
                )
            }

            // The source is the Uri itself, and the gallery animation flag applies here, while the
            // Bitmap path uses the photo flag.
            val slideShowParameters: SlideShowParams = SlideShowParams.create(
                context = context,
                size = resultResolution,
                destFile = outputFile,
                sources = listOf(
                    MediaItem.File(
                        source = picture,
                        durationMs = editorConfig.slideShowSourceVideoDurationMs
                    )
                ),
                animationEnabled = editorConfig.slideShowFromGalleryAnimationEnabled
            )
            SlideShowTask.makeVideo(slideShowParameters)
        }
    }

    /**
     * Only positive odd values change, e.g. 1079 becomes 1080; even values, zero and negatives
     * stay as they are.
     */
    private fun roundUpToEven(size: Int): Int {
        return if (size % 2 == 1) size + 1 else size
    }

    companion object {
        private const val TAG = "StoriesMaker"
        private val DEFAULT_SPEED = AspectRatio2.X1.ratio
    }
}
