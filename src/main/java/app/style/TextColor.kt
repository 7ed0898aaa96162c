/*
 * Lists the text colors by their color resource IDs and pairs each solid color with a partner: a
 * contrasting color for foreground use, or transparent for background use. Callers resolve a raw
 * resource ID to an entry with fromColorRes, then ask that entry for its partner.
 */
package app.style

import app.colors.ColorResIds

enum class TextColor(val resId: Int) {
    WHITE(ColorResIds.white),
    BLACK(ColorResIds.black),
    YELLOW(ColorResIds.yellow),
    RED(ColorResIds.red),
    BLUE(ColorResIds.blue),
    GREEN_NEON(ColorResIds.greenNeon),
    DARK_BLUE(ColorResIds.darkBlue),
    PURPLE(ColorResIds.purple),
    MINT_GREEN(ColorResIds.mintGreen),
    BROWN(ColorResIds.brown),
    MAIN_GRAY(ColorResIds.mainGray),
    GRAY(ColorResIds.gray),
    TRANSPARENT(ColorResIds.transparent);

    companion object {
        val defaultColor = WHITE

        /**
         * Every entry except TRANSPARENT, so getColors never offers it as a choice.
         */
        private val SOLID_COLORS = arrayOf(
            defaultColor, BLACK, YELLOW, RED,
            BLUE, GREEN_NEON, DARK_BLUE,
            PURPLE, MINT_GREEN, BROWN,
            MAIN_GRAY, GRAY
        )

        fun getColors(): Array<TextColor> = SOLID_COLORS

        /**
         * Every solid color maps to TRANSPARENT here.
         */
        private val transparentMap = mapOf(
            defaultColor to TRANSPARENT,
            BLACK to TRANSPARENT,
            YELLOW to TRANSPARENT,
            RED to TRANSPARENT,
            BLUE to TRANSPARENT,
            GREEN_NEON to TRANSPARENT,
            DARK_BLUE to TRANSPARENT,
            PURPLE to TRANSPARENT,
            MINT_GREEN to TRANSPARENT,
            BROWN to TRANSPARENT,
            MAIN_GRAY to TRANSPARENT,
            GRAY to TRANSPARENT
        )

        /**
         * Keys cover only the solid colors; calling contrastColor on TRANSPARENT makes getValue
         * throw NoSuchElementException. Light colors such as YELLOW and GRAY map to BLACK, the
         * rest to white.
         */
        private val contrastMap = mapOf(
            defaultColor to BLACK,
            BLACK to defaultColor,
            YELLOW to BLACK,
            RED to defaultColor,
            BLUE to defaultColor,
            GREEN_NEON to defaultColor,
            DARK_BLUE to defaultColor,
            PURPLE to defaultColor,
            MINT_GREEN to defaultColor,
            BROWN to defaultColor,
            MAIN_GRAY to defaultColor,
            GRAY to BLACK
        )

        /**
         * Scans every entry, TRANSPARENT included, and returns the first whose resId matches; with
         * no match, the given fallback is returned.
         */
        fun fromColorRes(colorRes: Int, defaultColor: TextColor): TextColor {
            return values().firstOrNull { it.resId == colorRes } ?: defaultColor
        }
    }

    // Foreground colors map to a contrasting color, the others to transparent
    fun contrastColor(isForForeground: Boolean): TextColor {
        // Example: YELLOW with true gives BLACK, and with false gives TRANSPARENT.
        return if (isForForeground) contrastMap.getValue(this) else transparentMap.getValue(this)
    }
}
