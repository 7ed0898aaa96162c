/*
 * Pairs a typeface with its name and compares entries by value, so two entries with equal names
 * and equal typefaces count as the same item.
 */
package app.style

import android.graphics.Typeface

class TypefaceEntry(val name: String, val typeface: Typeface) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypefaceEntry) return false
        if (name != other.name) return false
        if (typeface != other.typeface) return false
        return true
    }

    override fun hashCode(): Int {
        // Mixes both fields that equals compares, so equal entries always share a hash code.
        return 31 * name.hashCode() + typeface.hashCode()
    }

    override fun toString(): String {
        return "TextOnVideoTypeface(name=$name, typeface=$typeface)"
    }


}
