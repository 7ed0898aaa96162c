/*
 * Checks that a Uri is a readable picture: null or empty Uris and non-picture MIME types are
 * unsupported, and a file is valid only if its image bounds decode. Some outcomes are kept in a
 * per-Uri cache so later checks skip the file access.
 */
package com.fenriro.sdk.ve.media

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import app.render.MediaType2 as MediaType
import app.android.getMimeType as mimeTypeOf
import app.android.openReadDescriptor
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult

class ImageGalleryValidator(private val context: Context) : UriValidator {

    /**
     * Stores VALID_FILE, and BROKEN_FILE from a missing descriptor or an exception; unsupported
     * results and failed bound decodes are not stored and are recomputed on every call.
     */
    private val validityCache = mutableMapOf<Uri, ValidationResult>()

    override fun validate(uri: Uri?): ValidationResult {
        if (uri == null || uri == Uri.EMPTY) return ValidationResult.UNSUPPORTED_FORMAT
        validityCache[uri]?.let { return it }
        val mimeType = uri.mimeTypeOf(context)
            ?: return ValidationResult.UNSUPPORTED_FORMAT

        if (MediaType.fromMimeType(mimeType) != MediaType.PICTURE) {
            return ValidationResult.UNSUPPORTED_FORMAT
        }

        val result = try {
            val fileDescriptor = context.openReadDescriptor(uri)
            if (fileDescriptor == null) {
                ValidationResult.BROKEN_FILE
            } else {
                // Only the image bounds are decoded, pixel data is skipped
                val hasImageSize = fileDescriptor.use {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                    // BitmapFactory leaves -1 in the bounds when the data cannot be decoded as an
                    // image.
                    options.outHeight != -1 && options.outWidth != -1
                }
                if (!hasImageSize) {
                    // This early return skips the cache write, so the same broken image is decoded
                    // again next time.
                    return ValidationResult.BROKEN_FILE
                }

                ValidationResult.VALID_FILE
            }
        } catch (e: Exception) {
            Log.w("ImageGalleryValidator", e)
            // Any exception while opening or decoding is logged and counts as a broken file.
            ValidationResult.BROKEN_FILE
        }
        validityCache[uri] = result
        return result
    }
}
