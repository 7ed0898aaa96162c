/*
 * Downsamples a picture from a Uri to about the preview size, applies its EXIF rotation and writes
 * it as a quality-100 JPEG in the app cache, returning the new file's Uri. The target size comes
 * from MediaSizeResolver applied to the preview resolution and the current aspect ratio. Decoding
 * takes two passes: the first reads only the bounds so a power-of-two sample size can be chosen
 * for the second.
 */
package app.media2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import app.android.openReadDescriptor
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageCacheWriter(private val context: Context,
                       private val mediaSizeResolver: MediaSizeResolver,
                       private val mediaResolutionProvider: ResolutionProvider,
                       private val aspectRatioProvider: AspectRatioProvider) {

    /**
     * Example: a 4000x3000 source with 1000x750 requested gives halves of 2000x1500. Sample 1
     * passes, so it becomes 2; 1000x750 still passes, so it becomes 4; 500x375 fails, so the
     * result is 4 and the decode is 1000x750. A source no larger than the request keeps 1.
     */
    private fun calculateInSampleSize(
        width: Int,
        height: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
           // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize = inSampleSize shl 1
            }
        }
        return inSampleSize
    }

    private fun decodeSampledBitmap(
        descriptor: ParcelFileDescriptor,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        BitmapFactory.Options().run {
            inJustDecodeBounds = true
            // This bounds-only pass fills outWidth and outHeight without allocating pixels; the
            // same descriptor is then decoded a second time with the chosen sample size.
            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, this)
            inSampleSize = calculateInSampleSize(outWidth, outHeight, reqWidth, reqHeight)
            inJustDecodeBounds = false
            return BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, this)
        }
    }

    fun cacheScaledImage(sourceUri: Uri): Uri {
        // The file is named by nanoTime and created before any decoding, so every failure path
        // below deletes it.
        val cacheFile = File(context.cacheDir, "${System.nanoTime()}.jpg").apply { createNewFile() }
        // The two early failures differ: an unopenable Uri returns Uri.EMPTY, while a null decode
        // returns the original sourceUri.
        var bitmap = mediaSizeResolver.resolveSize(
            mediaResolutionProvider.getPreviewResolution(),
            aspectRatioProvider.provide(),
        ).run {
            val descriptor = context.openReadDescriptor(sourceUri) ?: return Uri.EMPTY.also { cacheFile.delete() }
            descriptor.use {
                decodeSampledBitmap(it, width, height)
            }
        } ?: return sourceUri.also { cacheFile.delete() }
        // In result of Exif class, we have rotation of source image
        val rotation = context.openReadDescriptor(sourceUri)?.use {
            // The source is opened again because the first descriptor was closed by use after
            // decoding; if it can't be opened, rotation is 0 and the bitmap is kept as decoded.
            ExifInterface(it.fileDescriptor).let { exifInterface ->
                exifInterface.rotationDegrees
            }
        } ?: 0

        // Rotating source image when it needed
        if (rotation != 0) {
            // For 90 or 270 degrees the rotated bitmap from createBitmap has width and height
            // swapped.
            val matrix = Matrix()
            matrix.preRotate(rotation.toFloat())
            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false
            )
        }

        // Only an IOException is caught; it removes the partly written file and returns Uri.EMPTY.
        try {
            FileOutputStream(cacheFile).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            return Uri.fromFile(cacheFile)

        } catch (e: IOException) {
            cacheFile.delete()
            return Uri.EMPTY
        }
    }

}
