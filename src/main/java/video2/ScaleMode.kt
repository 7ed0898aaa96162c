/*
 * Gives two scaling choices for player output: center inside, or fit the screen height.
 */
package video2

enum class ScaleMode {
	CENTER_INSIDE,
	FIT_SCREEN_HEIGHT
}
