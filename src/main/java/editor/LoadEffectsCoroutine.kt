/*
 * Sets the sticker list from a source code: 1001 observes the handler's live effect list, while
 * 2001 and 2002 post the awaited primary or secondary effects.
 */
package editor

import app.effects.EffectsData

suspend fun loadEffectsCoroutine(viewModel: EditorViewModel, position: Int) {
    // Drops the handler's list as a source before any branch runs, so other codes post nothing.
    viewModel.stickerPosition.removeSource(viewModel.arEffectHandler.effectItems)
    when (position) {
        1001 -> {
            viewModel.arEffectHandler.effectItems.run {
                observeForever(
                    EffectsListObserver(this, viewModel)
                )
            }
        }

        2001 -> {
            viewModel.stickerPosition.value =
                EffectsData(viewModel.primaryEffects.await(), false)
        }

        2002 -> {
            viewModel.stickerPosition.value =
                EffectsData(viewModel.secondaryEffects.await(), false)
        }
    }
}
