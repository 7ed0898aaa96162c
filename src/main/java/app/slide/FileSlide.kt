/*
 * Loads an image from a file descriptor into a GL texture. It decodes the bitmap, reads the EXIF
 * orientation from the same descriptor, rotates or mirrors the pixels upright, scales the result
 * to the video size and uploads it. use closes the descriptor once measure returns. A null
 * descriptor ends in a RuntimeException.
 */
package app.slide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import gl.GlUtils

internal class FileSlide(
    private val parcelFd: ParcelFileDescriptor?,
    private val videoSize: Size
): SlideLoader {

    override fun measure(textureID: Int, scaler: BitmapScaler): Size {
        // use closes the descriptor both on the return inside the block and on any exception.
        parcelFd?.use {

            val fd = it.fileDescriptor
            val bitmap = BitmapFactory.decodeFileDescriptor(fd)

            val ei = ExifInterface(fd)
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val thumbnail = rotate(orientation, bitmap)
            // Captured after the EXIF rotation, so width and height match what is shown.
            val originalSize = Size(thumbnail.width, thumbnail.height)

            // Passing true recycles the upright bitmap after it is drawn into the container, which
            // is why its size was read beforehand.
            val target = scaler.scale(videoSize, thumbnail, true)
            GlUtils.loadTexture(textureID, target, true)

            return originalSize
        }
        throw RuntimeException("Error load image")
    }

    private fun rotate(orientation: Int, bitmap: Bitmap): Bitmap {

        val matrix = Matrix().apply {

            // apply is inline, so a return inside it returns from rotate itself; normal and
            // unknown orientations skip the copy entirely.
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> return bitmap
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    setRotate(180f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                // Example: a 4000x3000 image tagged ROTATE_90 comes out as 3000x4000.
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(-90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                else -> return bitmap
            }
        }

        return try {
            // filter = true smooths the transformed pixels, and the source is recycled only after
            // the copy succeeds.
            val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()
            result

        } catch (e: OutOfMemoryError) {
            // On OutOfMemoryError the unrotated original is returned intact, so the slide still
            // loads, just without the orientation correction.
            Log.d("SlideShowTask", "Create Bitmap: ${e.message}"); bitmap
        }
    }
}
