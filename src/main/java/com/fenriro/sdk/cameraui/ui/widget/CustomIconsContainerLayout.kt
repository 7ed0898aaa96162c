/*
 * Measures a horizontal row, then rewrites child margins so the icons line up in two shared
 * columns. After LinearLayout measures, onMeasure finds the widest ItemPickerView nested in any
 * ViewGroup child, and the widest titled image, capped by that picker width. Direct
 * TitledImageView children are centred in the titled column and pushed past the picker column. In
 * each ViewGroup child, the first non-titled view is offset to sit against the centred image. The
 * margins are assigned after measuring, so they apply on a later layout pass.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import com.fenriro.sdk.core.ui.widget.TitledImageView
import core.R
import kotlin.math.max

/**
 * Intended to provide dynamic horizontal layout placement for [TitledImageView] elements.
 * It supports direct children only. As for direct children the layout uses max sizes of their children.
 */
class CustomIconsContainerLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Returns the largest measured width of [ItemPickerView] elements placed inside direct [ViewGroup] children.
     * Throws [NoSuchElementException] when there is no [ViewGroup] child.
     */
    private fun getMaxPickerWidth(): Int {
        return children.filter { it is ViewGroup }.maxOf {
            (it as ViewGroup).children.find { it is ItemPickerView }?.measuredWidth ?: 0
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // This is zero when no ViewGroup child holds an ItemPickerView, and a zero turns off the
        // cap applied below.
        var maxCustomWidth = getMaxPickerWidth()
        var maxTitledWidth = 0

        children.forEach {
            maxTitledWidth = max(
                    maxTitledWidth,
                    when (it) {
                        is TitledImageView -> it.measuredWidth
                        is ViewGroup -> it.children.find { it is TitledImageView }?.measuredWidth
                                ?: 0
                        else -> 0
                    }.takeIf {
                        // A titled width above a nonzero picker width is replaced by the picker
                        // width. With a picker of 80 and titled widths of 60 and 100,
                        // maxTitledWidth is 80.
                        maxCustomWidth == 0 || it <= maxCustomWidth
                    } ?: maxCustomWidth
            )
        }

        children.filter { it is TitledImageView }.forEach {
            with(it.layoutParams as MarginLayoutParams) {
                // Centres the view in the titled column after the picker column. With
                // maxTitledWidth 80, a child width of 60 and a picker width of 80, the margin is
                // 10 + 80 = 90.
                marginStart = (maxTitledWidth - it.measuredWidth) / 2 + maxCustomWidth
                it.layoutParams = this
            }
        }

        children.filter { it is ViewGroup }.forEach {
            if (it is ViewGroup) {
                with(it) {
                    val tiv = children.find { it is TitledImageView }
                    var tivWidth = 0
                    var tivMarginDelta = 0

                    tiv?.also {
                        tivWidth = it.measuredWidth

                        // Half the gap between the titled view and its inner image. A 60-wide view
                        // holding a 40-wide image gives 10.
                        tivMarginDelta =
                                (it.measuredWidth - requireNotNull(it.findViewById<View>(R.id.titledImageImage))
                                        .measuredWidth) / 2
                    }

                    children.find { it !is TitledImageView }?.also {
                        with(it.layoutParams as MarginLayoutParams) {
                            // The start margin adds the centring gap plus the delta, and the
                            // negative end margin takes the delta back. With maxTitledWidth 80,
                            // tivWidth 60 and a delta of 10, start is 20 and end is -10.
                            marginStart = (maxTitledWidth - tivWidth) / 2 + tivMarginDelta
                            marginEnd = -tivMarginDelta
                            it.layoutParams = this
                        }
                    }
                }
            }
        }

        // The width ignores widthMeasureSpec and is the sum of the two columns, for example 80 +
        // 80 = 160.
        setMeasuredDimension(maxCustomWidth + maxTitledWidth, MeasureSpec.getSize(measuredHeight))
    }
}
