/*
 * Three horizontal alignments, each pairing an Android Gravity flag with a stable index and a 0–1
 * bias.
 */
package app.effects

import android.view.Gravity

enum class HorizontalAlignment(val gravity: Int, val index: Int, val bias: Float) {
	START(Gravity.START, 0, 0.0f),
	CENTER(Gravity.CENTER, 1, 0.5f),
	END(Gravity.END, 2, 1.0f);

	companion object {
		val DEFAULT = CENTER

		/**
		 * An unknown index such as 5 falls back to CENTER.
		 */
		fun fromIndex(index: Int) = entries.firstOrNull { it.index == index } ?: DEFAULT
	}

	/**
	 * Steps START, CENTER, END, then wraps to START; this relies on index matching entry order.
	 */
	fun next(): HorizontalAlignment {
		return entries[(index + 1) % entries.size]
	}
}
