/*
 * Draws a list of text lines into an ARGB_8888 bitmap, one line per row whose height is descent
 * minus ascent. createTextBitmap measures each line and sizes the bitmap from the widest line plus
 * padding. It can paint a rounded background behind each non-empty line, then draws the text on
 * top. The background and text helpers use matching gravity offsets, so each line's text starts
 * one padding in from the left edge of its background.
 */
package textimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.view.Gravity

/**
 * Each corner is a quadratic curve whose control point is the rectangle's own corner, so it runs
 * from radius along one edge to radius along the next.
 */
private fun roundedRectPath(rect: RectF, radius: Float): Path {
    val path = Path()
    path.moveTo(rect.left + radius, rect.top)
    path.quadTo(rect.left, rect.top, rect.left, rect.top + radius)
    path.lineTo(rect.left, rect.bottom - radius)
    path.quadTo(rect.left, rect.bottom, rect.left + radius, rect.bottom)
    path.lineTo(rect.right - radius, rect.bottom)
    path.quadTo(rect.right, rect.bottom, rect.right, rect.bottom - radius)
    path.lineTo(rect.right, rect.top + radius)
    path.quadTo(rect.right, rect.top, rect.right - radius, rect.top)
    path.close()
    return path
}

private fun drawTextBackgrounds(
    canvas: Canvas,
    backgroundPaint: Paint,
    texts: List<String>,
    widths: List<Float>,
    lineHeight: Float,
    width: Float,
    gravity: Int,
    padding: Float,
    radius: Float
) {
    val rect = RectF()
    // Take into account text align
    val offset: (textWidth: Float) -> Float = { textWidth ->
        when (gravity) {
            Gravity.CENTER -> {
                (width - textWidth - padding * 2f) / 2f
            }

            Gravity.END -> {
                // The box is textWidth plus two paddings wide, so this offset puts its right edge
                // exactly at width.
                width - padding * 2f - textWidth
            }

            else -> { // Gravity.START, default
                0f
            }
        }
    }

    widths.zip(texts).forEachIndexed { i, (textWidth, text) ->
        if (text.isNotEmpty()) {
            val thisOffset = offset(textWidth)
            // Row i spans lineHeight*i to lineHeight*(i+1), and the box is textWidth plus two
            // paddings wide; for example, offset 0, textWidth 60 and padding 10 give left 0 and
            // right 80.
            rect[thisOffset, lineHeight * i, textWidth + thisOffset + 2f * padding] =
                lineHeight * (i + 1)
            // Draw background
            canvas.drawPath(roundedRectPath(rect, radius), backgroundPaint)
        }
    }
}

private fun drawTextLines(
    canvas: Canvas,
    paint: Paint,
    width: Float,
    texts: List<String>,
    gravity: Int,
    padding: Float
) {
    // Places the first baseline so that the top of the first line's ascent touches y = 0.
    var baseline = -paint.ascent() // ascent() is negative
    // Take into account text align
    val offset: (textLine: String) -> Float = { textLine ->
        when (gravity) {
            Gravity.CENTER -> {
                (width - paint.measureText(textLine)) / 2
            }

            Gravity.END -> {
                width - paint.measureText(textLine) - padding
            }

            else -> { // Gravity.START, default
                padding
            }
        }
    }

    for (text in texts) {
        canvas.drawText(text, offset(text), baseline, paint)
        baseline += (paint.descent() - paint.ascent()) // descent() is positive
    }
}

fun createTextBitmap(
    text: List<String>,
    textPaint: TextPaint,
    backgroundPaint: Paint,
    isTextFillBackground: Boolean,
    gravity: Int,
    padding: Float,
    radius: Float
): Bitmap {
    val widths = text.map { textPaint.measureText(it) }
    // For example, widths 100 and 60 with padding 10 give 100 + 0.5 + 20 = 120.5, which toInt
    // truncates to a 120-pixel bitmap; an empty list makes maxOf throw NoSuchElementException.
    val width = widths.maxOf { it } + 0.5f + padding * 2f

    val bitmap = Bitmap.createBitmap(
        width.toInt(),
        ((textPaint.descent() - textPaint.ascent() + 0.5f) * text.size + padding * 2f).toInt(),
        Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(bitmap)
    val lineHeight = textPaint.descent() - textPaint.ascent()

    // Backgrounds are drawn first so the text drawn next paints over them.
    if (isTextFillBackground) {
        drawTextBackgrounds(
            canvas,
            backgroundPaint,
            text,
            widths,
            lineHeight,
            width,
            gravity,
            padding,
            radius
        )
    }

    drawTextLines(canvas, textPaint, width, text, gravity, padding)


    return bitmap
}
