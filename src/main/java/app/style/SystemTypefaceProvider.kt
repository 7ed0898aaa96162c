/*
 * Exposes the system's named typefaces as TypefaceEntry items, read once when the provider is
 * created.
 */
package app.style

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.util.Log
import app.effects.ItemsProvider

@SuppressLint("SoonBlockedPrivateApi")
class SystemTypefaceProvider : ItemsProvider {
    // Reads the hidden system font map of Typeface via reflection
    private val fonts: List<TypefaceEntry> = try {
        val typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val field = typeface.javaClass.getDeclaredField("sSystemFontMap")
        field.isAccessible = true
        val systemFontMap: Map<*, *> = field.get(typeface) as Map<*, *>
        // Keeps only pairs with a String name and a Typeface value; any other entry is silently
        // dropped.
        systemFontMap.mapNotNull { (k, v) ->
            if (k !is String || v !is Typeface) return@mapNotNull null
            TypefaceEntry(k, v)
        }
    } catch (e: Exception) {
        // A missing field, a refused access or a failed cast all end here, so construction never
        // throws and the list is simply empty.
        Log.e("TypefaceProvider", "Error while loading system fonts", e)
        emptyList()
    }

    /**
     * Returns the same list on every call; it is not reloaded.
     */
    override fun getItems(): List<TypefaceEntry> {
        return fonts
    }
}
