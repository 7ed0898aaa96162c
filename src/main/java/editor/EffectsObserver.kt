/*
 * Publishes each repository emission to effectsData, reordered by the saved title order, with a
 * first-load flag.
 */
package editor

import androidx.lifecycle.Observer
import com.fenriro.sdk.core.effects.Effect
import app.effects.EffectsData
import kotlin.jvm.internal.Ref
import app.android.sortByOrder

internal class EffectsObserver(
        private val viewModel: EditorViewModel,
        private val effectOrder: List<String>,
        private val firstLoad: Ref.BooleanRef
) : Observer<List<Effect>> {

    override fun onChanged(data: List<Effect>) {
        viewModel.effectsData().value = EffectsData(
                data.sortByOrder(effectOrder, EFFECT_NAME_SELECTOR),
                firstLoad.element
        )
        // The flag object is shared with the creator, so only the first emission is marked as
        // first load.
        firstLoad.element = false
    }
}
