/*
 * Holds a session's observable editor effects, an optional parent session's effects and an enabled
 * flag; effects start as one shared empty value, also returned as the defaults.
 */
package app.galdenor.session

import app.editor.ColorParams
import app.editor2.SessionJsonSerializer.SerializedEditorEffects
import kotlinx.coroutines.flow.MutableStateFlow

class EffectsState {

    val effectsFlow = MutableStateFlow(EMPTY)
    var parentEffects: SerializedEditorEffects? = null

    val enabledFlow = MutableStateFlow(false)

    companion object {

        private val EMPTY = SerializedEditorEffects(
            ColorParams(""), 1.0f, listOf(), listOf(), listOf()
        )

        fun getDefaultEffects(): SerializedEditorEffects {
            return EMPTY
        }
    }
}
