/*
 * Gives a frame a frosted backdrop. Attaching, resizing or becoming visible sets a pending flag.
 * The next pre-draw then calls captureBehind, which renders the root view into a bitmap one-eighth
 * the size and box-blurs it in two passes. onDraw stretches that bitmap over the view and tints it
 * before the children draw. A capturing flag keeps the view out of its own copy, and the bitmap is
 * reused while its size matches and recycled on detach.
 */
package com.fenriro.sdk.core.ui.widget.blur

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.max

/**
 * Frame that shows a blurred, dimmed copy of the window content behind it, under its own children.
 * The copy is taken when the view is attached, resized or shown, not on every frame.
 */
class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null before the first capture and after detach; onDraw then draws only the tint.
     */
    private var blurred: Bitmap? = null
    /**
     * Cleared by the pre-draw listener before capturing, so each request yields one capture.
     */
    private var needsCapture = true
    /**
     * True only while root.draw runs inside captureBehind.
     */
    private var capturing = false
    /**
     * Reused by every onDraw rather than allocated per frame.
     */
    private val bounds = Rect()
    /**
     * Bitmap filtering smooths the small bitmap when it is stretched to full size.
     */
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Runs before every frame of the tree; returning true lets the frame go on.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        if (needsCapture && isShown && width > 0 && height > 0) {
            // Cleared first, so the invalidate() at the end of captureBehind does not start
            // another capture.
            needsCapture = false
            captureBehind()
        }
        true
    }

    init {
        // A ViewGroup skips onDraw by default; without this line the backdrop and tint are never
        // drawn.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        needsCapture = true
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        // Frees the pixels; the next attach captures into a new bitmap.
        blurred?.recycle()
        blurred = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        needsCapture = true
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only becoming visible re-captures; invalidate forces a frame so the pre-draw listener
        // runs.
        if (visibility == View.VISIBLE) {
            needsCapture = true
            invalidate()
        }
    }

    override fun draw(canvas: Canvas) {
        // Skipped while the copy is taken, so the view never blurs itself or its children.
        if (capturing) return
        super.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        blurred?.let {
            bounds.set(0, 0, width, height)
            canvas.drawBitmap(it, null, bounds, bitmapPaint)
        }
        // Drawn even without a bitmap; alpha 0x66 is about 40% black.
        canvas.drawColor(OVERLAY_COLOR)
    }

    /**
     * Draws the root view, shifted to this view's place and scaled down by DOWNSCALE, into a small
     * bitmap and blurs it; onDraw stretches it back over the view.
     */
    private fun captureBehind() {
        val root = rootView
        // For example, a 1080x1920 view gives 135x240; max(1, …) stops a view under 8 px from
        // asking for a zero-size bitmap.
        val scaledWidth = max(1, width / DOWNSCALE)
        val scaledHeight = max(1, height / DOWNSCALE)
        val bitmap = blurred?.takeIf { it.width == scaledWidth && it.height == scaledHeight }
            ?: Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888).also {
                blurred?.recycle()
            }
        // Clears the last capture, since the root may leave areas transparent.
        bitmap.eraseColor(Color.TRANSPARENT)

        // Root position minus own position moves the root so this view's top-left lands on the
        // bitmap origin. For example, a view at y=300 and the root at 0 shift by -300.
        val ownLocation = IntArray(2).also { getLocationInWindow(it) }
        val rootLocation = IntArray(2).also { root.getLocationInWindow(it) }
        val canvas = Canvas(bitmap)
        // Scaling comes before translating, so the shift is in full-size pixels.
        canvas.scale(scaledWidth / width.toFloat(), scaledHeight / height.toFloat())
        canvas.translate(
            (rootLocation[0] - ownLocation[0]).toFloat(),
            (rootLocation[1] - ownLocation[1]).toFloat()
        )
        // root.draw reaches this view's draw(), which returns early, so the old copy and the
        // children stay out of the new one; finally resets the flag even if drawing throws.
        capturing = true
        try {
            root.draw(canvas)
        } finally {
            capturing = false
        }

        // The horizontal pass writes into buffer and the vertical pass writes back into pixels;
        // together they average a 7x7 box.
        val pixels = IntArray(scaledWidth * scaledHeight)
        val buffer = IntArray(pixels.size)
        bitmap.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight)
        boxBlur(pixels, buffer, scaledWidth, scaledHeight, horizontal = true)
        boxBlur(buffer, pixels, scaledWidth, scaledHeight, horizontal = false)
        bitmap.setPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight)
        blurred = bitmap
        invalidate()
    }

    /**
     * Averages each channel over BLUR_RADIUS pixels on both sides along one axis; the edge pixel
     * repeats past the border.
     */
    private fun boxBlur(input: IntArray, output: IntArray, w: Int, h: Int, horizontal: Boolean) {
        // 7 samples per pixel with a radius of 3.
        val count = BLUR_RADIUS * 2 + 1
        for (y in 0 until h) {
            for (x in 0 until w) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                for (k in -BLUR_RADIUS..BLUR_RADIUS) {
                    val color = if (horizontal) {
                        // Clamping repeats the edge; at x=0, the offsets -3..0 all read column 0.
                        input[y * w + (x + k).coerceIn(0, w - 1)]
                    } else {
                        input[(y + k).coerceIn(0, h - 1) * w + x]
                    }
                    // ushr keeps alpha from sign-extending; the other channels are masked after
                    // shifting.
                    a += color ushr 24
                    r += (color shr 16) and 0xFF
                    g += (color shr 8) and 0xFF
                    b += color and 0xFF
                }
                // The largest sum is 7×255, so each channel fits; division truncates.
                output[y * w + x] =
                    ((a / count) shl 24) or ((r / count) shl 16) or ((g / count) shl 8) or (b / count)
            }
        }
    }

    companion object {
        /**
         * The radius counts downscaled pixels, so it spans about 24 view pixels on each side.
         */
        private const val DOWNSCALE = 8
        private const val BLUR_RADIUS = 3
        private val OVERLAY_COLOR = Color.argb(0x66, 0, 0, 0)
    }
}
