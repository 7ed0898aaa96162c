/*
 * Shows one media item's thumbnail in an inflated layout and animates its size to match the item's
 * selection state. The scales and thumb margin are read from styled attributes at construction.
 * setResource stores the item, sets the border and snaps the view to the unchecked scale.
 * animateScale then animates toward the checked or unchecked scale, and it needs setResource
 * called first because the item is lateinit.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import cameraui.R
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import app.extensions.setMargins
import items.MediaItem

/**
 * Thumbnail view for a [MediaItem] that scales up while the item is selected.
 */
class CheckableThumbView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, @AttrRes defStyle: Int = 0) : ConstraintLayout(context, attr, defStyle) {
    private val checkedScale: Float
    private val uncheckedScale: Float
    private lateinit var galleryResource: MediaItem

    init {
        inflate(context, R.layout.checkable_thumb_view, this)
        val attrs = context.obtainStyledAttributes(attr, R.styleable.CheckableEffectView)
        // With no attribute set, the defaults of 1.2 and 1.0 make a selected thumb grow by 20%.
        checkedScale = attrs.getFloat(R.styleable.CheckableEffectView_checkedScale, 1.2f)
        uncheckedScale = attrs.getFloat(R.styleable.CheckableEffectView_uncheckedScale, 1.0f)
        // The same pixel offset is applied to all four sides of the image view.
        attrs.getDimensionPixelOffset(R.styleable.CheckableEffectView_thumbMargin, 0).also { offset ->
            drawableThumb.also {
                it.setMargins(offset, offset, offset, offset)
            }
        }
        attrs.recycle()

        // Lets children draw beyond this layout's bounds.
        clipChildren = false
    }

    fun setResource(newEffect: MediaItem) {
        galleryResource = newEffect
        updateThumb()
    }

    fun animateScale() {
        animate().also {
            val scale = if (galleryResource.isSelected) checkedScale else uncheckedScale
            it.scaleX(scale).scaleY(scale)
        }.setDuration(200).start()
    }

    private fun updateThumb() {
        drawableThumb.drawBorder = galleryResource.isSelected
        // Always resets to the unchecked scale, even for a selected item, so growth to
        // checkedScale happens only through animateScale.
        scaleX = uncheckedScale
        scaleY = uncheckedScale
    }

    /**
     * The view is looked up by id on every access rather than cached.
     */
    private val drawableThumb: BorderedImageView
        get() = findViewById(R.id.thumbImageView)

    companion object
}
