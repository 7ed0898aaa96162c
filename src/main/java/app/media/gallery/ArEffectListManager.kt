/*
 * Keeps a list of LUT-type AR effects headed by a default placeholder, tracks which one is
 * selected, and posts both a checkable list and a "non-default selected" flag to LiveData.
 * updateEffects rebuilds the list and publishes it. toggleEffect and resetAndPublish change the
 * selection and publish it. selectEffect and resetToDefault change it silently, so publish must
 * follow for observers to see the change.
 */
package app.media.gallery

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.android.sortByOrder
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.CheckableArEffect

open class ArEffectListManager(
    private val context: Context,
    val lutEffectTypeId: Int,
    private val colorFilterOrderProvider: EffectOrderProvider
) {
    private val effects = mutableListOf<ArEffect>()
    val checkableEffectsLiveData = MutableLiveData<List<CheckableArEffect>>()
    val checkedLiveData = MutableLiveData<Boolean>()

    /**
     * Created once, on first read, so lutEffectTypeId is already set; later selections are
     * compared against this value.
     */
    private val defaultEffectLazy = lazy { ArEffect(typeId = lutEffectTypeId) }
    val defaultEffect: ArEffect get() = defaultEffectLazy.value

    var currentEffect: ArEffect = defaultEffect
        private set

    /**
     * True whenever the selection differs from the default, the same test that feeds
     * checkedLiveData.
     */
    val hasChanges: Boolean get() = currentEffect != defaultEffect

    /**
     * Posts the current effects list and checked state
     */
    fun publish() {
        checkableEffectsLiveData.postValue(mapToCheckableList(effects, currentEffect, defaultEffect))
        checkedLiveData.postValue(currentEffect != defaultEffect)
    }

    fun resetToDefault() {
        currentEffect = defaultEffect
    }

    fun resetAndPublish() {
        currentEffect = defaultEffect
        publish()
    }

    open fun selectEffect(checkableEffect: CheckableArEffect) {
        currentEffect = checkableEffect.arEffect
    }

    fun updateEffects(effectsList: List<ArEffect>) {
        // The default entry always comes first. Only effects whose typeId equals lutEffectTypeId
        // are kept, ordered by the provider's name list, and each name gets its first character
        // title-cased, e.g. "warm" becomes "Warm".
        effects.run {
            clear()
            add(defaultEffect)
            addAll(
                effectsList
                    .filter {
                        it.typeId == lutEffectTypeId
                    }
                    .sortByOrder(colorFilterOrderProvider.provide()) {
                        it.name
                    }
                    .map {
                        val newName = it.name.replaceFirstChar { char ->
                            char.titlecase()
                        }
                        it.copy(name = newName)
                    }
            )
        }
        publish()
    }

    fun toggleEffect(checkableEffect: CheckableArEffect) {
        // Tapping the effect that is already checked falls back to the default, so a second tap
        // turns the selection off.
        currentEffect = if (checkableEffect.checked) {
            defaultEffect
        } else {
            checkableEffect.arEffect
        }
        publish()
    }

    fun mapToCheckableList(
        list: List<ArEffect>,
        last: ArEffect?,
        uncheckableEffect: ArEffect,
        downloadingEffects: List<String>? = null
    ): List<CheckableArEffect> = list.map {
        // An entry is checked when it equals last, uncheckable when it equals the given default,
        // and downloading when its name is listed; a null list means nothing is downloading.
        CheckableArEffect(
            arEffect = it,
            checked = it == last,
            uncheckable = it == uncheckableEffect,
            isDownloading = downloadingEffects?.contains(it.name) ?: false
        )
    }

    protected companion object
}
