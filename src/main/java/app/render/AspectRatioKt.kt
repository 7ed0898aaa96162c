/*
 * Flips an AspectRatio to its reciprocal when its orientation differs from the one asked for;
 * vertical means an aspect below 1, so 1.5 asked as vertical becomes about 0.667.
 */
package app.render

import com.fenriro.sdk.core.AspectRatio

fun AspectRatio.withOrientation(vertical: Boolean): AspectRatio =
    if ((isVertical && vertical) || (!isVertical && !vertical)) {
        this
    }else{
        AspectRatio(1f/aspect)
    }

val AspectRatio.isVertical: Boolean get() = aspect < 1f
