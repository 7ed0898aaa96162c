/*
 * Text overlay callbacks: selecting or deselecting a TextEffect, appearance changes with rendered
 * bitmap, params and scale, and dismissal.
 */
package app.effects

import android.graphics.Bitmap
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

internal interface TextOverlayListener {
	fun onEffectSelected(effect: FenneNor.TextEffect)

	fun onTextAppearanceChanged(bitmap: Bitmap, params: TextOnVideoAppearanceParams, scale: Float)

	fun onEffectDeselected(effect: FenneNor.TextEffect)

	fun onOverlayDismissed()
}
