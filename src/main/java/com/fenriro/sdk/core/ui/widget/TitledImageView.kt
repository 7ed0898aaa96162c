/*
 * Builds a compound widget of an image plus a title and subtitle text block, configured from
 * titledImage_* XML attributes when it is created. The constructor inflates the layout into this
 * LinearLayout and reads the styled attributes once. It applies the position before the texts,
 * then recycles the attribute array. The stored descriptionPosition is shared state:
 * setDescription and setSubtitle read it to decide visibility, so after a later position change
 * the texts must be set again. setDescriptionPosition switches orientation and reverses the
 * children to put the text container before or after the image.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import app.ui.R

/**
 * Provides a view of displayed image with description.
 * Supports these style attributes:
 * titledImage_layoutPosition, [int-enum] : start, bottom, end, none
 *
 * titledImage_image, [drawable] : may be a drawable to show
 * titledImage_imageWidth, [absoluteDimension] : is width of image
 * titledImage_imageHeight, [absoluteDimension] : is height of image
 * titledImage_imagePermanentState, [boolean] : is permanent state of image
 * titledImage_title, [string] : is image description
 * titledImage_titleSize, [dimension] : is text size of image description
 * titledImage_titleColor, [color]: is color for image description
 * titledImage_titleTypeface, [font reference]: is custom font for title
 * titledImage_titleShadow, [boolean]: if present, text will have a shadow
 * titledImage_titleEllipsize, [boolean]: if present, text will truncate with ellipsize marquee
 * titledImage_titleTextAlignment, [viewAndWidget-TextAlignment]: alignment of text
 * titledImage_subtitledText, [string]: text to be shown as subtitle
 * titledImage_subtitleAvailable, [boolean]: if present enables the displaying of subtitle
 * titledImage_subtitleSize, [dimension] : is size of subtitle text
 * titledImage_subtitleColor, [color]: is color for image subtitle
 * titledImage_subtitleTypeface, [font reference]: is custom font for subtitle
 * titledImage_subtitleShadow, [boolean]: if present, text will have a shadow
 * titledImage_subtitleEllipsize, [boolean]: if present, text will truncate with ellipsize marquee
 */
class TitledImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Maps the integer values of titledImage_layoutPosition to layouts; NONE leaves the inflated
     * arrangement untouched and hides both texts.
     */
    enum class DescriptionPosition(val value: Int) {
        START(0),
        BOTTOM(1),
        END(2),
        NONE(3);

        companion object {
            /**
             * Returns the first constant whose value matches, so 2 gives END; a value outside 0..3
             * makes first throw NoSuchElementException, which would fail construction.
             */
            fun fromValue(value: Int): DescriptionPosition = values().first { it.value == value }
        }
    }

    /**
     * Starts as NONE and is overwritten in init before any text is set; setDescription and
     * setSubtitle hide their text while it is NONE.
     */
    private var descriptionPosition = DescriptionPosition.NONE
    /**
     * When true, the accessibility text set in init is kept, because the Int overload of
     * setContentDescription returns early.
     */
    private var permanentState = false

    var subtitleAvailable = false

    init {
        // Vertical is the starting orientation; setDescriptionPosition switches it to horizontal
        // for START and END.
        orientation = VERTICAL
        // Attaches the layout's views to this view, so the findViewById calls below search them.
        inflate(context, R.layout.titled_image, this)

        // Every attribute must be read inside this block, before recycle at its end.
        context.obtainStyledAttributes(attrs, R.styleable.TitledImageView).apply {
            permanentState = getBoolean(R.styleable.TitledImageView_titledImage_imagePermanentState, false)

            val imageDrawable = getDrawable(R.styleable.TitledImageView_titledImage_image)
            // An absent width or height yields 0 px, which is written into the image's layout
            // params unchanged.
            val imageWidth = getDimensionPixelOffset(R.styleable.TitledImageView_titledImage_imageWidth, 0)
            val imageHeight = getDimensionPixelOffset(R.styleable.TitledImageView_titledImage_imageHeight, 0)
            val imageView = findViewById<PermanentImageView>(R.id.titledImageImage).apply {
                layoutParams = layoutParams.apply {
                    width = imageWidth
                    height = imageHeight
                }
            }
            // Without a drawable attribute the image keeps whatever the layout gave it.
            imageDrawable?.let { imageView.setImageDrawable(imageDrawable) }

            findViewById<PermanentImageView>(R.id.titledImageImage).permanentState = permanentState
            // Calls the CharSequence overload inherited from View, not the Int overload below, so
            // the permanentState guard does not block it.
            if (permanentState) setContentDescription(context.getString(R.string.accessibility_back_button))

            val hPadding = getDimensionPixelSize(R.styleable.TitledImageView_titledImage_descriptionPadding, 0)
            val vPadding = getDimensionPixelSize(R.styleable.TitledImageView_titledImage_descriptionVerticalPadding, 0)

            // Must run before setDescription and setSubtitle, since their visibility depends on
            // the stored position; an absent attribute gives NONE (3).
            setDescriptionPosition(
                descriptionPosition = DescriptionPosition.fromValue(
                    getInt(R.styleable.TitledImageView_titledImage_layoutPosition, DescriptionPosition.NONE.value)
                ),
                horizontalPadding = vPadding,
                verticalPadding = hPadding
            )

            // A missing title becomes an empty string, which hides the title view.
            setDescription(getString(R.styleable.TitledImageView_titledImage_title) ?: "")

            val descriptionSize = getDimensionPixelSize(R.styleable.TitledImageView_titledImage_titleSize, 0)
            // Size is applied in raw pixels; an absent titleSize sets 0 px.
            findViewById<TextView>(R.id.titledImageText).setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())

            val descriptionColor = getColorStateList(R.styleable.TitledImageView_titledImage_titleColor)
                ?: ColorStateList.valueOf(Color.WHITE)
            findViewById<TextView>(R.id.titledImageText).setTextColor(descriptionColor)

            // 0 equals Resources.ID_NULL, meaning no font attribute was given, so the layout's
            // typeface stays.
            val descriptionTypefaceRes = getResourceId(R.styleable.TitledImageView_titledImage_titleTypeface, 0)
            if (descriptionTypefaceRes != Resources.ID_NULL) {
                findViewById<TextView>(R.id.titledImageText).typeface =
                    ResourcesCompat.getFont(context, descriptionTypefaceRes)
            }

            // Fixed shadow with a radius of 2 px, offset 1 px right and 1 px down.
            if (getBoolean(R.styleable.TitledImageView_titledImage_titleShadow, false)) {
                findViewById<TextView>(R.id.titledImageText).setShadowLayer(2f, 1f, 1f, Color.parseColor("#4c000000"))
            }

            // Marquee scrolling needs single-line text and a selected view; repeat limit -1
            // scrolls without end, and a 16 px fading edge softens the clipped ends.
            if (getBoolean(R.styleable.TitledImageView_titledImage_titleEllipsize, false)) {
                findViewById<TextView>(R.id.titledImageText).run {
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    marqueeRepeatLimit = -1
                    setHorizontalFadingEdgeEnabled(true)
                    setFadingEdgeLength(16)
                    isSelected = true
                }
            }
            // Default 0 is TEXT_ALIGNMENT_INHERIT, which takes alignment from the parent.
            val textAlignment = getInteger(R.styleable.TitledImageView_titledImage_titleTextAlignment, 0)
            findViewById<TextView>(R.id.titledImageText).textAlignment = textAlignment

            // Subtitle
            setSubtitle(getString(R.styleable.TitledImageView_titledImage_subtitledText) ?: "")
            subtitleAvailable = getBoolean(R.styleable.TitledImageView_titledImage_subtitleAvailable, false)

            // Subtitle styling repeats the title steps above with the same defaults: 0 px size,
            // white color, and the layout's typeface.
            val subtitleDescriptionSize = getDimensionPixelSize(R.styleable.TitledImageView_titledImage_subtitleSize, 0)
            findViewById<TextView>(R.id.titledImageTextSubtitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleDescriptionSize.toFloat())

            val subtitleDescriptionColor = getColorStateList(R.styleable.TitledImageView_titledImage_subtitleColor)
                ?: ColorStateList.valueOf(Color.WHITE)
            findViewById<TextView>(R.id.titledImageTextSubtitle).setTextColor(subtitleDescriptionColor)

            val subtitleDescriptionTypefaceRes = getResourceId(R.styleable.TitledImageView_titledImage_subtitleTypeface, 0)
            if (subtitleDescriptionTypefaceRes != Resources.ID_NULL) {
                findViewById<TextView>(R.id.titledImageTextSubtitle).typeface =
                    ResourcesCompat.getFont(context, subtitleDescriptionTypefaceRes)
            }

            if (getBoolean(R.styleable.TitledImageView_titledImage_subtitleShadow, false)) {
                findViewById<TextView>(R.id.titledImageTextSubtitle).setShadowLayer(2f, 1f, 1f, Color.parseColor("#4c000000"))
            }

            if (getBoolean(R.styleable.TitledImageView_titledImage_subtitleEllipsize, false)) {
                findViewById<TextView>(R.id.titledImageTextSubtitle).run {
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    marqueeRepeatLimit = -1
                    setHorizontalFadingEdgeEnabled(true)
                    setFadingEdgeLength(16)
                    isSelected = true
                }
            }

            // Releases the typed array; no attribute may be read after this.
            recycle()
        }
    }

    /**
     * Reverses the order of all children when needed. Removing child i from the end backwards and
     * appending it turns [A, B, C] into [C, B, A]. With ascending true it reverses only if the
     * text container is not first; with false, only if it is first. With two children (image and
     * container) this puts the container first or last, and repeating the call changes nothing.
     */
    private fun reorderChildren(ascending: Boolean) {
        val order = if (ascending) {
            getChildAt(0) != findViewById<LinearLayout>(R.id.titledImageTextContainer)
        } else {
            getChildAt(0) == findViewById<LinearLayout>(R.id.titledImageTextContainer)
        }

        if (order) {
            for (i in childCount - 1 downTo 0) {
                getChildAt(i).also { removeViewAt(i) }.also { addView(it) }
            }
        }
    }

    /**
     * Stores the position, then rearranges the layout for it. It does not update text visibility,
     * so call setDescription and setSubtitle afterwards to show or hide the texts under the new
     * position. BOTTOM does not reset the image gravity that an earlier START or END call set.
     */
    fun setDescriptionPosition(descriptionPosition: DescriptionPosition, horizontalPadding: Int, verticalPadding: Int) {
        this.descriptionPosition = descriptionPosition
        when (descriptionPosition) {
            DescriptionPosition.START -> {
                orientation = HORIZONTAL
                reorderChildren(true)
                // Uses absolute left and right sides, while END and BOTTOM use relative start and
                // end, so START padding does not mirror in a right-to-left layout.
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPadding(horizontalPadding, 0, verticalPadding, 0)
                findViewById<PermanentImageView>(R.id.titledImageImage).let {
                    // The cast throws if the image's params are not LinearLayout.LayoutParams;
                    // centering vertically lines the image up with the text in the horizontal row.
                    it.layoutParams = (it.layoutParams as LayoutParams).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }
            }
            DescriptionPosition.END -> {
                orientation = HORIZONTAL
                reorderChildren(false)
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(
                    horizontalPadding,
                    0,
                    verticalPadding,
                    0
                )
                findViewById<PermanentImageView>(R.id.titledImageImage).let {
                    it.layoutParams = (it.layoutParams as LayoutParams).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }
            }
            DescriptionPosition.BOTTOM -> {
                orientation = VERTICAL
                reorderChildren(false)
                // In the column, horizontalPadding becomes the container's top padding and
                // verticalPadding its bottom padding.
                findViewById<LinearLayout>(R.id.titledImageTextContainer).setPaddingRelative(
                    0,
                    horizontalPadding,
                    0,
                    verticalPadding
                )
            }
            DescriptionPosition.NONE -> {
                // don't touch anything
            }
        }
    }

    fun setDescription(descriptionText: String) {
        findViewById<TextView>(R.id.titledImageText).apply {
            // Visible only when the position is not NONE and the text is non-empty; an empty
            // string hides the view and also clears its text.
            isVisible = (descriptionPosition != DescriptionPosition.NONE && descriptionText.isNotEmpty())
            text = descriptionText
        }
    }

    fun setSubtitle(subtitleText: String) {
        findViewById<TextView>(R.id.titledImageTextSubtitle).apply {
            // Same visibility rule as setDescription, applied to the subtitle view.
            isVisible = (descriptionPosition != DescriptionPosition.NONE && subtitleText.isNotEmpty())
            text = subtitleText
        }
    }

    /**
     * Reads the title view's current text, including text set while the view is hidden.
     */
    val description: CharSequence
        get() = findViewById<TextView>(R.id.titledImageText).text

    /**
     * Exposes the inner PermanentImageView under the plain ImageView type.
     */
    val imageView: ImageView
        get() = findViewById<PermanentImageView>(R.id.titledImageImage)

    /**
     * Ignored when permanentState is true, so this overload cannot replace the accessibility text
     * set during init.
     */
    fun setContentDescription(resId: Int) {
        if (permanentState) return
        super.setContentDescription(context.getString(resId))
    }

    fun setImageResource(@DrawableRes resId: Int) {
        findViewById<PermanentImageView>(R.id.titledImageImage).setImageResource(resId)
    }

    /**
     * Sets the background of the inner image rather than of this layout.
     */
    fun setImageBackgroundResource(@DrawableRes resId: Int) {
        findViewById<PermanentImageView>(R.id.titledImageImage).setBackgroundResource(resId)
    }

    /**
     * Applies to the text container, positioning its children inside it, not to this view.
     */
    fun setDescriptionGravity(gravity: Int) {
        findViewById<LinearLayout>(R.id.titledImageTextContainer).gravity = gravity
    }

    companion object
}
