/*
 * Pairs each theme color with a start and an end color resource, both taken from ColorResIds.
 * Callers choose a constant and read its two resource ids.
 */
package app.editor

import androidx.annotation.ColorRes
import resources.ColorResIds

/**
 * Theme colors.
 *
 * @param startColorRes start color
 * @param endColorRes end color
 */
enum class ThemeColor(
    @ColorRes val startColorRes: Int,
    @ColorRes val endColorRes: Int,
) {
    ORANGE(
        startColorRes = ColorResIds.orangeStart,
        endColorRes = ColorResIds.orangeEnd,
    ),

    BLACK(
        startColorRes = ColorResIds.blackStart,
        endColorRes = ColorResIds.blackEnd,
    ),

    BLUE(
        startColorRes = ColorResIds.blueStart,
        endColorRes = ColorResIds.blueEnd,
    ),

    PURPLE(
        startColorRes = ColorResIds.purpleStart,
        endColorRes = ColorResIds.purpleEnd,
    ),

    PINK(
        startColorRes = ColorResIds.pinkStart,
        endColorRes = ColorResIds.pinkEnd,
    ),

    /**
     * WHITE uses the same resource for both ends, so its pair holds a single color.
     */
    WHITE(
        startColorRes = ColorResIds.white,
        endColorRes = ColorResIds.white,
    )
}
