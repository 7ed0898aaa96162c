/*
 * Resolves the given string resource IDs through the Context once, at construction, and returns
 * the first four by position.
 */
package app.strings

import android.content.Context

class StringResources(private val context: Context, vararg sRID: Int) {
    /**
     * Built eagerly and in the order of the varargs; with fewer IDs, the higher getters return
     * null instead of throwing.
     */
    private var strings: Array<String> = Array(sRID.size) { index ->
        context.getString(sRID[index])
    }

    fun getFirstString(): String? {
        return strings.getOrNull(0)
    }

    fun getSecondString(): String? {
        return strings.getOrNull(1)
    }

    fun getThirdString(): String? {
        return strings.getOrNull(2)
    }

    fun getFourthString(): String? {
        return strings.getOrNull(3)
    }
}
