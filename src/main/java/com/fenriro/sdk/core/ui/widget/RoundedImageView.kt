/*
 * An image view that clips its drawn content to a rounded rectangle inset by its padding. The clip
 * path is marked stale when radius changes or a measure pass runs. It is then rebuilt lazily in
 * onDraw, so it is computed once on the first draw after a change.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.ui.BlurViewStyleable

class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val path = Path()
    /**
     * While false, onDraw rebuilds the path before clipping.
     */
    private var pathValid = false

    var radius = 0f
        set(value) {
            field = value
            pathValid = false
            invalidate()
        }

    init {
        val a = context.obtainStyledAttributes(attrs, BlurViewStyleable.RoundedImageView)
        radius = a.getDimension(BlurViewStyleable.RoundedImageView_radius, 0f)
        a.recycle()
    }

    private fun updateClipPath() {
        path.reset()
        // For example, a 100×100 view with 8px padding on every side gets the rectangle (8, 8, 92,
        // 92), with corners rounded by radius.
        path.addRoundRect(
            RectF(
                paddingStart.toFloat(),
                paddingTop.toFloat(),
                (width - paddingEnd).toFloat(),
                (height - paddingBottom).toFloat()
            ),
            radius,
            radius,
            Path.Direction.CW
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (!pathValid) {
            updateClipPath()
            pathValid = true
        }
        canvas.clipPath(path)
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        pathValid = false
    }
}
