/*
 * Holds four integer edge offsets; OffsetItemDecoration halves each one per item.
 */
package app.effects

internal data class EdgeOffset(val top: Int, val bottom: Int, val left: Int, val right: Int) {
	override fun toString(): String = "Offset(top=$top, bottom=$bottom, left=$left, right=$right)"
}
