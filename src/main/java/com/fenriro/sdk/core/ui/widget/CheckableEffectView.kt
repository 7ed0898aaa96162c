/*
 * Displays one effect as a rounded preview image with an optional title, scaling the whole view up
 * while the effect is checked. Init inflates the shared layout and reads scales, corner radius,
 * border, padding, an optional square image size, the title position and title text appearances
 * from styled attributes. It then rewires the bottom constraints for the title position. setEffect
 * must precede getEffect and animateScale; it stores the effect and refreshes the title. The image
 * border is not set here, and the image view is exposed through effectImage.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import com.fenriro.sdk.core.effects.CheckableEffect
import extensions.applyMargins
import app.extensions.setTextAppearanceCompat
import app.ui.BlurViewStyleable
import app.ui.ColorIds
import app.ui.LayoutIds
import app.ui.ViewIds

internal class CheckableEffectView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    private val selectedScale: Float
    private val normalScale: Float

    private val previewPosition: PreviewPosition
    private val titleColor: Int
    private val titleActiveColor: Int

    init {
        inflate(context, LayoutIds.checkableEffectView, this)
        val array = context.obtainStyledAttributes(attr, BlurViewStyleable.checkableEffectView)
        // Defaults are 1.2 for a checked effect and 1 otherwise; animateScale picks between them.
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

        val padding = array.getDimensionPixelOffset(BlurViewStyleable.checkableEffectViewPadding, 0)
        val titleMarginTop = array.getDimensionPixelOffset(BlurViewStyleable.checkableEffectViewTitleMarginTop, 0)
        // Only the start, top and end margins are set here; the image's bottom spacing comes from
        // applyPreviewPosition.
        findViewById<BorderedImageView>(ViewIds.effectImageView).applyMargins(
            start = padding,
            top = padding,
            end = padding
        )

        // A positive size makes the image a square of that many pixels, while 0, the default,
        // keeps the layout's own width and height.
        array.getDimensionPixelSize(BlurViewStyleable.checkableEffectViewImageSize, 0).let {
            if (it > 0) {
                findViewById<BorderedImageView>(ViewIds.effectImageView).run {
                    val lp = layoutParams as ConstraintLayout.LayoutParams
                    lp.width = it
                    lp.height = it
                    layoutParams = lp
                }
            }
        }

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
        // Lets the image and title draw past this view's bounds.
        clipChildren = false
    }

    /**
     * Uninitialized until setEffect; getEffect and animateScale throw
     * UninitializedPropertyAccessException before that.
     */
    private lateinit var checkableEffect: CheckableEffect

    private fun refreshEffect() {
        findViewById<TextView>(ViewIds.effectTitleView).apply {
            // Only the title text and appearance follow the effect here, and the active appearance
            // needs just the checked flag.
            text = checkableEffect.effect.title

            val colorId = if (checkableEffect.checked) {
                titleActiveColor
            } else {
                titleColor
            }
            setTextAppearanceCompat(colorId)
        }
        // Resets the scale that animateScale animates, so a newly set effect starts at normalScale
        // without animation.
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
            clone(this@CheckableEffectView)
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

        constraints.applyTo(this@CheckableEffectView)
    }

    fun animateScale() {
        val scale = if (checkableEffect.checked) {
            selectedScale
        } else {
            normalScale
        }
        // Scales this whole view, title included, over 200 ms; with default attributes a checked
        // effect grows to 1.2 and an unchecked one returns to 1.
        animate().run {
            scaleX(scale)
            scaleY(scale)
            duration = 200
            start()
        }
    }

    fun getEffect(): CheckableEffect = checkableEffect

    /**
     * The image view is looked up again on each access.
     */
    val effectImage: BorderedImageView get() = findViewById(ViewIds.effectImageView)

    fun setEffect(newEffect: CheckableEffect) {
        this.checkableEffect = newEffect
        refreshEffect()
    }

    fun setTitleVisible(value: Boolean) {
        // The title stays hidden for NONE whatever value is passed.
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
