/*
 * Builds a view background from resource ids: one rounded, stroked GradientDrawable wrapped in a
 * one-layer LayerDrawable, so that gravity can place it inside the view.
 */
package util

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/**
 * A rounded box filled with [fillColor] and outlined with [strokeColor], placed in the view's
 * bounds with [gravity] (android.view.Gravity flags).
 */
fun View.createBackground(
    @ColorRes fillColor: Int,
    @DimenRes cornerRadius: Int,
    @ColorRes strokeColor: Int,
    @DimenRes strokeWidth: Int,
    gravity: Int
): Drawable {
    val box = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(ContextCompat.getColor(context, fillColor))
        // The corner radius keeps getDimension's fractional pixels, because the cornerRadius
        // property is a float.
        this.cornerRadius = resources.getDimension(cornerRadius)
        // setStroke takes a whole pixel width, so the stroke uses getDimensionPixelSize, which
        // rounds.
        setStroke(resources.getDimensionPixelSize(strokeWidth), ContextCompat.getColor(context, strokeColor))
    }
    // Gravity can only be set per layer, which is why the single box becomes layer 0 of a
    // LayerDrawable.
    return LayerDrawable(arrayOf<Drawable>(box)).apply {
        setLayerGravity(0, gravity)
    }
}
