/*
 * Displays one AR effect as a rounded, bordered preview image with an overlay and an optional
 * title. Init inflates the layout and reads scales, corner radius, border, overlay, padding, title
 * position and title text appearances from styled attributes. It then rewires the bottom
 * constraints for the chosen title position. setEffect must be called before getEffect or
 * animateScale; it stores the effect and refreshes the border, title text and appearance.
 * animateScale grows the preview image while the effect is checked and not downloading.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import com.fenriro.sdk.core.effects.CheckableArEffect
import extensions.applyMargins
import app.extensions.setTextAppearanceCompat
import app.ui.BlurViewStyleable
import app.ui.ColorIds
import app.ui.DrawableIds
import app.ui.LayoutIds
import app.ui.ViewIds

internal class CheckableArEffectView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    /**
     * Defaults are 1.2 for a selected effect and 1 otherwise; animateScale picks between them.
     */
    private val selectedScale: Float
    private val normalScale: Float

    private val previewPosition: PreviewPosition
    private val titleColor: Int
    private val titleActiveColor: Int

    init {
        inflate(context, LayoutIds.checkableEffectView, this)
        val array = context.obtainStyledAttributes(attr, BlurViewStyleable.checkableEffectView)
        selectedScale = array.getFloat(BlurViewStyleable.checkableEffectViewSelectedScale, 1.2f)
        normalScale = array.getFloat(BlurViewStyleable.checkableEffectViewNormalScale, 1f)

        // The corner radius attribute value is passed on to the image view as its corner radius,
        // and 0 gives square corners.
        val elevation = array.getDimension(BlurViewStyleable.checkableEffectViewCornerRadius, 0f)
        findViewById<BorderedImageView>(ViewIds.effectImageView).apply {
            setCornerRadius(elevation)

            val borderDrawable = array.getResourceId(BlurViewStyleable.checkableEffectViewBorderDrawable, 0)
            setBorderDrawable(borderDrawable)
        }

        val overlayId = array.getResourceId(
            BlurViewStyleable.checkableEffectViewOverlay,
            DrawableIds.defaultEffectOverlay
        )
        findViewById<ImageView>(ViewIds.effectOverlayView).setImageResource(overlayId)

        val padding = array.getDimensionPixelOffset(BlurViewStyleable.checkableEffectViewPadding, 0)
        val titleMarginTop = array.getDimensionPixelOffset(BlurViewStyleable.checkableEffectViewTitleMarginTop, 0)
        // Only the start, top and end margins are set here; the image's bottom spacing comes from
        // applyPreviewPosition.
        findViewById<BorderedImageView>(ViewIds.effectImageView).applyMargins(
            start = padding,
            top = padding,
            end = padding
        )
        // Defaults to NONE when the attribute is absent; any code other than 0, 1 or 2 makes
        // fromCode throw.
        previewPosition = PreviewPosition.fromCode(
            array.getInt(BlurViewStyleable.checkableEffectViewPreviewPosition, PreviewPosition.NONE.code)
        )
        applyPreviewPosition(
            position = previewPosition,
            padding = padding,
            titleMarginTop = titleMarginTop
        )
        findViewById<TextView>(ViewIds.effectTitleView).isVisible =
            previewPosition != PreviewPosition.NONE

        // Both hold resource ids handed to setTextAppearanceCompat in refreshEffect, falling back
        // to ColorIds values when the attribute is unset.
        titleColor = array.getResourceId(
            BlurViewStyleable.checkableEffectViewTitleTextAppearance,
            ColorIds.effectTitle
        )
        titleActiveColor = array.getResourceId(
            BlurViewStyleable.checkableEffectViewTitleActiveTextAppearance,
            ColorIds.effectTitleActive
        )
        array.recycle()
        // Lets the image view draw past its bounds when animateScale enlarges it, for example to
        // 1.2 times its size.
        clipChildren = false
    }

    /**
     * Uninitialized until setEffect; getEffect and animateScale throw
     * UninitializedPropertyAccessException before that.
     */
    private lateinit var checkableArEffect: CheckableArEffect

    private fun refreshEffect() {
        findViewById<BorderedImageView>(ViewIds.effectImageView).apply {
            // The border and the active title appearance both require the effect to be checked and
            // not downloading, so a checked effect that is still downloading looks unselected.
            drawBorder = checkableArEffect.checked && checkableArEffect.isDownloading.not()
        }
        findViewById<TextView>(ViewIds.effectTitleView).apply {
            text = checkableArEffect.arEffect.name

            val colorId = if (checkableArEffect.checked && checkableArEffect.isDownloading.not()) {
                titleActiveColor
            } else {
                titleColor
            }
            setTextAppearanceCompat(colorId)
        }
        // This resets the container's scale, while animateScale scales only the image view, so an
        // animated image scale is left as it is.
        scaleX = normalScale
        scaleY = normalScale
    }

    private fun applyPreviewPosition(
        position: PreviewPosition,
        padding: Int,
        titleMarginTop: Int
    ) {
        // Starts from the inflated layout's constraints, so only the bottom connections set below
        // change.
        val constraints = ConstraintSet().apply {
            clone(this@CheckableArEffectView)
        }
        when (position) {
            // Stacks the image over the title. The image bottom meets the title top with
            // titleMarginTop, the title bottom meets the parent, and padding becomes the title's
            // bottom padding.
            PreviewPosition.BELOW_PREVIEW -> {
                constraints.connect(
                    findViewById<BorderedImageView>(ViewIds.effectImageView).id,
                    ConstraintSet.BOTTOM,
                    findViewById<TextView>(ViewIds.effectTitleView).id,
                    ConstraintSet.TOP,
                    titleMarginTop
                )
                constraints.connect(
                    findViewById<TextView>(ViewIds.effectTitleView).id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                findViewById<TextView>(ViewIds.effectTitleView).apply {
                    setPadding(paddingLeft, paddingTop, paddingRight, padding)
                }
                constraints.setMargin(
                    findViewById<BorderedImageView>(ViewIds.effectImageView).id,
                    ConstraintSet.BOTTOM,
                    titleMarginTop
                )
            }
            // The title overlaps the image. The image keeps padding above the parent bottom, and
            // the title bottom sits titleMarginTop above the image bottom.
            PreviewPosition.ON_PREVIEW -> {
                constraints.connect(
                    findViewById<BorderedImageView>(ViewIds.effectImageView).id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    padding
                )
                constraints.connect(
                    findViewById<TextView>(ViewIds.effectTitleView).id,
                    ConstraintSet.BOTTOM,
                    findViewById<BorderedImageView>(ViewIds.effectImageView).id,
                    ConstraintSet.BOTTOM,
                    titleMarginTop
                )
            }
            // Only the image is anchored; init hides the title for this position.
            PreviewPosition.NONE -> {
                constraints.connect(
                    findViewById<BorderedImageView>(ViewIds.effectImageView).id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    padding
                )
            }
        }

        constraints.applyTo(this)
    }

    /**
     * With default attributes, a checked effect that is not downloading animates the image to 1.2
     * over 200 ms, and any other state animates it back to 1.
     */
    fun animateScale() {
        val scale = when {
            checkableArEffect.checked && checkableArEffect.isDownloading.not() -> selectedScale
            else -> normalScale
        }
        findViewById<BorderedImageView>(ViewIds.effectImageView).animate().run {
            scaleX(scale)
            scaleY(scale)
            duration = 200
            start()
        }
    }

    /**
     * Checkable AR Effect
     * to switch between different states
     */
    fun getEffect(): CheckableArEffect = checkableArEffect

    fun setEffect(newEffect: CheckableArEffect) {
        this.checkableArEffect = newEffect
        refreshEffect()
    }

    /**
     * The title stays hidden for NONE whatever value is passed.
     */
    fun setTitleVisible(value: Boolean) {
        findViewById<TextView>(ViewIds.effectTitleView).isVisible =
            value && previewPosition != PreviewPosition.NONE
    }

    /**
     * Position of the effect title relative to the preview.
     */
    enum class PreviewPosition(
        val code: Int
    ) {
        /**
         * Codes match the integer values read from the preview position attribute.
         */
        ON_PREVIEW(0),
        BELOW_PREVIEW(1),
        NONE(2);

        companion object {
            /**
             * first throws NoSuchElementException when no entry has the given code.
             */
            fun fromCode(id: Int) = values().first { it.code == id }
        }
    }
}
