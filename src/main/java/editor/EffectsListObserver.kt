/*
 * Acts on the first effect list it receives, then stops. It records the effects' titles with local
 * effects first, then adds the repository's effect items to effectsData() as a source, observed by
 * an EffectsObserver that shares a first-load flag starting at true.
 */
package editor

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fenriro.sdk.core.effects.Effect
import kotlin.jvm.internal.Ref

class EffectsListObserver(
        private val data: LiveData<List<Effect>>,
        private val viewModel: EditorViewModel
) : Observer<List<Effect>> {
    override fun onChanged(it: List<Effect>) {
        // Detaching first keeps later emissions from adding the source again.
        data.removeObserver(this)
        val order = it.sortedWith(EffectComparator())
                .map { item -> item.title }
        val firstLoad = Ref.BooleanRef()
            .apply { element = true }
        viewModel.effectsData().addSource(
                viewModel.effectsRepository().effectItems,
                EffectsObserver(viewModel, order, firstLoad)
        )
    }
}
