/*
 * Draws a white shape on a cleared alpha-only bitmap and shrinks oversized bitmaps. createBlurMask
 * allocates the bitmap and fills it through drawBlurMask. drawBlurMask scales and rotates the
 * canvas about the box centre, then draws a circle or a square. downscaleBitmap caps each side at
 * 4096 pixels and keeps the aspect ratio.
 */
package app.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import kotlin.math.min

/**
 * This function takes bitmap width and height as well as [FenneNorCoordinatesParams] object
 * which contains coordinates.
 */
fun createBlurMask(
    width: Int,
    height: Int,
    coordinates: FenneNorCoordinatesParams,
    type: FenneNor.BlurEffect.ShapeType
) = Bitmap.createBitmap(
    width,
    height,
    Bitmap.Config.ALPHA_8
).also {
    it.drawBlurMask(coordinates, type)
}

fun Bitmap.drawBlurMask(
    coordinates: FenneNorCoordinatesParams,
    type: FenneNor.BlurEffect.ShapeType
) {
    val paint = Paint().apply { color = Color.WHITE }
    Canvas(this).apply {
        // Clears earlier contents, so a reused bitmap holds only the new shape.
        drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Scaled and rotated about the box's centre, as the layer's placement (applyTransform) is.
        val centerX = coordinates.x + coordinates.width / 2f
        val centerY = coordinates.y + coordinates.height / 2f
        // Scale is applied before rotation, and both pivot on the centre, so the shape grows in
        // place and then turns.
        concat(Matrix().apply {
            postScale(coordinates.scale, coordinates.scale, centerX, centerY)
            postRotate(coordinates.rotation, centerX, centerY)
        })
        // Any other shape type leaves the mask empty.
        if (type is FenneNor.BlurEffect.ShapeType.CircleShape) {
            // Uses the shorter side, so a 200×100 box gives a radius of 50, centred in the box.
            val radius = min(coordinates.width, coordinates.height) / 2f
            drawCircle(
                coordinates.x + coordinates.width / 2f,
                coordinates.y + coordinates.height / 2f,
                radius,
                paint
            )
        } else if (type is FenneNor.BlurEffect.ShapeType.RectangleShape) {
            // This gives a square of the shorter side anchored at the top-left corner: a 200×100
            // box at (10, 20) yields (10, 20)-(110, 120).
            val min = min(coordinates.width, coordinates.height)
            val rect = RectF(
                coordinates.x,
                coordinates.y,
                coordinates.x + min,
                coordinates.y + min
            )
            drawRect(rect, paint)
        }
    }
}

fun Bitmap.downscaleBitmap(): Bitmap {
    // Downscale bitmap image bigger than 4096 pixels on a side
    if (width > 4096 || height > 4096) {
        // The smaller ratio makes the longer side exactly 4096, so an 8192×2048 bitmap scales by
        // 0.5 to 4096×1024.
        val bitmapFactor = min(
            4096.toFloat() / width.toFloat(),
            4096.toFloat() / height.toFloat()
        )
        var matrix = Matrix()
        matrix.postScale(bitmapFactor, bitmapFactor)
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }
    // A bitmap within the limit is returned as the same object.
    return this
}
