/*
 * Each constant is a colour resource id, inlined into callers at compile time as any const val is.
 */
package res

import app.R

// Colours reached through this holder: each member is the app.R field it names.
object ColorResIds {
    /**
     * Pass it through ContextCompat.getColor to get the ARGB value; both are plain ints, so using
     * the id as a colour compiles but draws the wrong colour.
     */
    const val pollAnswerBackground = R.color.pollAnswerBackground
    const val pollAnswerStroke = R.color.pollAnswerStroke
    const val pollPositiveGradientStart = R.color.pollPositiveGradientStart
    const val pollPositiveGradientEnd = R.color.pollPositiveGradientEnd
    const val pollNegativeGradientStart = R.color.pollNegativeGradientStart
    const val pollNegativeGradientEnd = R.color.pollNegativeGradientEnd
    const val trimmerActive = R.color.trimmerActive
    const val trimmerInactive = R.color.trimmerInactive
    const val trimmerAccent = R.color.trimmerAccent
    const val trimmerPlayerLine = R.color.trimmerPlayerLine
}
