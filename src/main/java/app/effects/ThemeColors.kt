/*
 * Lists color resource ids and resolves each one to a color int for foreground or background use.
 */
package app.effects

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

internal interface ThemeColors {

	val count: Int

	@ColorRes
	fun getColorIds(): List<Int>

	@ColorInt
	fun resolveColor(@ColorRes colorRes: Int, isForForeground: Boolean): Int
}
