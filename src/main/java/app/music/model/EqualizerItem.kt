package app.music.model

import com.fenriro.sdk.core.effects.CheckableEffect

/** An item of the music editor's equalizer list: the effect with its checked flags and its state. */
data class EqualizerItem(
    val effectData: CheckableEffect,
    val itemState: ItemState,
)

enum class ItemState { IDLE, LOADING }
