/*
 * Adapts the TextColor enum to ThemeColors by exposing the solid colors' resource IDs and mapping
 * any color resource to its partner color.
 */
package app.style

import app.effects.ThemeColors

class ColorPalette : ThemeColors {
    private val colorList = TextColor.getColors().map { it.resId }
    private val defaultColor = TextColor.defaultColor.resId

    override fun resolveColor(colorRes: Int, isForForeground: Boolean): Int {
        // Unknown IDs fall back to white first, so they yield black for foreground and transparent
        // otherwise.
        return TextColor.fromColorRes(colorRes, TextColor.defaultColor).contrastColor(isForForeground).resId
    }

    override fun getColorIds(): List<Int> {
        return colorList
    }

    override val count: Int
        get() = defaultColor
}
