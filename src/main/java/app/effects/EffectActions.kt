package app.effects

import androidx.fragment.app.Fragment
import com.fenriro.sdk.veui.domain.effects.FenneNor
import kotlin.reflect.KClass

internal interface EffectActions {
	fun showEffectPicker(fragment: Fragment, tag: String)
	/**
	 * The KClass is passed alongside the effect (null for a new one) and must be an FenneNor subtype.
	 */
	fun applyEffect(type: KClass<out FenneNor>, effect: FenneNor?)
}
