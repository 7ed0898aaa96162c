/*
 * Decides whether a gallery Uri is a video the device can decode, answering VALID_FILE,
 * UNSUPPORTED_FORMAT or BROKEN_FILE. validate opens a video extractor, probe checks the Uri's MIME
 * type and reads the track's MIME and size, and checkCodec asks ExoPlayer's MediaCodecUtil for a
 * decoder supporting that size. Results are memoized twice: once per Uri, and once per MIME type
 * and size, so files with the same format share one codec query.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import android.util.Size
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult
import app.render.MediaType2
import app.android.getMimeTypeByMeta
import java.io.IOException

internal class GalleryVideoValidator(private val context: Context) : UriValidator {
    private data class VideoInfo(val mimeType: String, val size: Size)

    private val infoCache = mutableMapOf<VideoInfo, ValidationResult>()

    private val uriCache = mutableMapOf<Uri, ValidationResult>()

    override fun validate(uri: Uri?): ValidationResult {
        /**
         * Null and empty Uris return early and are never cached.
         */
        if (uri == null || uri == Uri.EMPTY) return ValidationResult.UNSUPPORTED_FORMAT
        uriCache[uri]?.let { return it }
        val extractor = FFmpegMediaExtractor.create(context, uri, true)
        val result: ValidationResult? = try {
            probe(uri, extractor)
        } finally {
            extractor?.release()
        }
        return if (result != null) {
            uriCache[uri] = result
            result
        } else {
            ValidationResult.UNSUPPORTED_FORMAT
        }
    }

    private fun probe(uri: Uri, extractor: FFmpegMediaExtractor?): ValidationResult? {
        return try {
            // A null extractor becomes an IOException, so it maps to BROKEN_FILE below, and
            // validate then caches that result for the Uri.
            val extractor = extractor ?: throw IOException("Failed to instantiate extractor")
            val mimeType = uri.getMimeTypeByMeta(context) ?: return ValidationResult.UNSUPPORTED_FORMAT
            // Not a video: reported as unsupported without caching
            if (MediaType2.fromMimeType(mimeType) != MediaType2.VIDEO) return null
            val info = videoInfoOf(extractor) ?: return ValidationResult.UNSUPPORTED_FORMAT
            infoCache.getOrPut(info) { checkCodec(info) }
        } catch (e: IOException) {
            Log.w("VideoGalleryValidator", e)
            ValidationResult.BROKEN_FILE
        } catch (e: IllegalArgumentException) {
            Log.w("VideoGalleryValidator", e)
            ValidationResult.BROKEN_FILE
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            Log.w("VideoGalleryValidator", e)
            ValidationResult.UNSUPPORTED_FORMAT
        } catch (e: ClassCastException) {
            Log.w("VideoGalleryValidator", e)
            ValidationResult.BROKEN_FILE
        }
    }

    private fun videoInfoOf(extractor: FFmpegMediaExtractor): VideoInfo? {
        val format = extractor.trackFormat
        val mimeType = format.getString(MediaFormat.KEY_MIME) ?: return null
        // getInteger throws ClassCastException if a dimension is stored with another type, and
        // probe maps that to BROKEN_FILE.
        val sizeW = format.getInteger(MediaFormat.KEY_WIDTH)
        val sizeH = format.getInteger(MediaFormat.KEY_HEIGHT)
        return VideoInfo(mimeType, Size(sizeW, sizeH))
    }

    private fun checkCodec(info: VideoInfo): ValidationResult {
        val codecInfo = MediaCodecUtil.getDecoderInfo(info.mimeType, false, false)
        return if (codecInfo != null && codecInfo.isVideoSizeAndRateSupportedV21(info.size.width, info.size.height, -1.0)) {
            ValidationResult.VALID_FILE
        } else {
            ValidationResult.UNSUPPORTED_FORMAT
        }
    }
}
