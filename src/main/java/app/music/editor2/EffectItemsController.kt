/*
 * Builds the list of equalizer items for display and publishes it through LiveData. The input
 * effects become Effect descriptors once, at construction, with a leading none entry when any
 * effects exist. showLoading and showChecked each find the selected equalizer by its filter graph
 * and post a fresh list that marks that entry as loading or as checked. Because postValue is used,
 * both methods may be called from any thread.
 */
package app.music.editor2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.android.buildResourceUri
import app.music.model.EqualizerItem as EffectItem
import app.music.model.ItemState
import com.fenriro.sdk.core.effects.CheckableEffect
import com.fenriro.sdk.core.effects.Effect as EffectDescriptor
import com.fenriro.sdk.core.effects.EqualizerEffect
import video.effect.EffectInfo2 as EqualizerEffectInfo

internal class EffectItemsController(
    effects: List<EqualizerEffectInfo<EqualizerEffect>>,
    context: Context,
    private val bgNormalEffectRes: Int,
) {

    private val noneEffect = EffectDescriptor(
        title = "",
        typeId = 2004,
        previewUri = context.buildResourceUri(resourceId = bgNormalEffectRes)
    )

    private val effects = effects
        .map {
            EffectDescriptor(
                title = context.getString(it.nameRes),
                typeId = 2004,
                colorRes = it.colorRes,
                previewUri = context.buildResourceUri(resourceId = it.iconRes),
                provider = it
            )
        }
        .let { effects ->
            if (effects.isNotEmpty()) {
                // The none entry is prepended only when at least one effect exists, so an empty
                // input yields an empty list.
                listOf(noneEffect) + effects
            } else {
                effects
            }
        }

    private val items = MutableLiveData<List<EffectItem>>()

    /**
     * Falls back to noneEffect when no descriptor's filter graph matches, so an unknown selection
     * marks the none entry.
     */
    private fun findEffect(selectedEffect: EqualizerEffect?) =
        effects.find {
            (it.provider?.provide() as? EqualizerEffect)?.filterGraph == selectedEffect?.filterGraph
        } ?: noneEffect

    private fun buildItems(
        effects: List<EffectDescriptor>,
        checked: EffectDescriptor?,
        loading: EffectDescriptor?,
    ) = effects.map {
        // The checked state compares instances by identity, so only the exact descriptor from
        // effects is checked, while the loading state uses equals.
        EffectItem(
            effectData = CheckableEffect(
                effect = it,
                checked = it === checked,
                uncheckable = true
            ),
            itemState = if (it == loading) ItemState.LOADING else ItemState.IDLE
        )
    }

    fun getItems(): LiveData<List<EffectItem>> = items

    fun showLoading(selectedEffect: EqualizerEffect?) {
        val effect = findEffect(selectedEffect)
        items.postValue(
            buildItems(
                effects = effects,
                checked = null,
                loading = effect
            )
        )
    }

    fun showChecked(selectedEffect: EqualizerEffect?) {
        val effect = findEffect(selectedEffect)
        items.postValue(
            buildItems(
                effects = effects,
                checked = effect,
                loading = null
            )
        )
    }
}
