package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * Covers the preview while the recorded clips are handed on, or shows the photo just taken.
 */
class CameraWaitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val photoView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val progressView = ProgressBar(context)

    init {
        addView(photoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Shows the progress only. */
    fun b() {
        photoView.setImageDrawable(null)
        progressView.visibility = VISIBLE
    }

    /** Shows [bitmap], the photo taken. */
    fun c(bitmap: Bitmap) {
        photoView.setImageBitmap(bitmap)
        progressView.visibility = GONE
    }
}
