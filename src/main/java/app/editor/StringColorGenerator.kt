/*
 * Derives a stable colour from an object's hash code and falls back to white if parsing fails.
 */
package app.editor

import android.graphics.Color
import android.util.Log

class StringColorGenerator : ColorGenerator {

    override fun generateColor(randomizer: Any): Int {
        return try {
            // The mask keeps only the low 24 bits, so hash 0x12345678 gives "#345678", which
            // parses as an opaque colour.
            val hexColor = String.format("#%06X", 0xFFFFFF and randomizer.hashCode())
            Color.parseColor(hexColor)
        } catch (ex: IllegalArgumentException) {
            Log.w("StringColorGenerator", ex)
            Color.WHITE
        }
    }
}
