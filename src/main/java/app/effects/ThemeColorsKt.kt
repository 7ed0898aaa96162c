/*
 * Factory that supplies ColorPalette as the ThemeColors implementation.
 */
package app.effects

import app.style.ColorPalette

internal fun createThemeColors(): ThemeColors =
	ColorPalette()
