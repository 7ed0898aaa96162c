/*
 * Manages the camera AR mask effects. It observes the repository's effect list, then filters and
 * orders it behind a leading no-mask entry, and publishes it as a checkable list. It also tracks
 * the selected effect, downloads effects on demand, and drives the SDK player obtained from
 * sdkManagerProvider. Call prepareData before effects are expected, and call release when done so
 * the forever-observer is detached. Several LiveData fields are written with setValue, so callers
 * and coroutine scopes must run on the main thread.
 */
package camera

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.android.sortByOrder
import app.camera.SdkManagerProvider
import app.effects3.MelleVioRepository
import app.license.FenriroLicenseManager as LicenseManager
import app.media.gallery.ArEffectListManager
import app.media.gallery.EffectOrderProvider
import app.media2.EffectActivation
import app.media2.EffectInfoHolder
import app.media2.EffectsProvider
import app.render.EventListener
import app.result.Result
import app.ui.Event
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.effects.CheckableArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraArEffectHandler(
    context: Context,
    private val sdkManagerProvider: SdkManagerProvider,
    private val maskEffectsAssetsPath: String?,
    private val maskBeauty: String?,
    private val melleVioRepository: MelleVioRepository,
    private val ioDispatcher: CoroutineDispatcher,
    colorFilterOrderProvider: EffectOrderProvider,
    private val maskOrderProvider: EffectOrderProvider,
    private val effectPlayerActionDataManager: EffectsProvider
) : ArEffectListManager(context, 1000, colorFilterOrderProvider) {

    /**
     * Event-wrapped flag. resetMaskEnabled posts false only when it is currently true.
     */
    val maskEnabled: MutableLiveData<Event<Boolean>> = MutableLiveData()

    private val _effects: MutableLiveData<List<CheckableArEffect>> = MutableLiveData()
    val effects: MutableLiveData<List<CheckableArEffect>>
        get() = _effects

    val effectSelected: MutableLiveData<Boolean> = MutableLiveData()

    private val _errors: MutableLiveData<Event<Exception>> = MutableLiveData()
    val errors: MutableLiveData<Event<Exception>>
        get() = _errors

    /**
     * Set by applyEffectIfSupported and cleared to false by clearEffectState.
     */
    private val _effectApplicable: MutableLiveData<Event<Boolean>> = MutableLiveData(Event(false))

    private val _effectState: MutableLiveData<EffectActivation> = MutableLiveData()
    val effectState: MutableLiveData<EffectActivation>
        get() = _effectState

    /**
     * Default "no mask" entry, inserted first into sortedEffects on every list rebuild. It is also
     * the initial selection, so it is created at construction.
     */
    private val noMaskEffect: ArEffect by lazy { ArEffect(typeId = 1001) }

    /**
     * Rebuilt by updateEffectList and passed together with the download names to
     * mapToCheckableList.
     */
    private val sortedEffects = ArrayList<ArEffect>()
    /**
     * Names of effects with a download in flight. downloadEffect uses it to skip duplicate
     * requests for the same name.
     */
    private val downloadingEffectNames = ArrayList<String>()

    private var beautyEffect: ArEffect? = null

    private var selectedEffect: ArEffect = noMaskEffect

    /**
     * Single listener handed to every setDataSource call, so effect activations update
     * effectState.
     */
    private val actionListener: ActivationListener by lazy(LazyThreadSafetyMode.NONE) { ActivationListener() }

    /**
     * Fetched from the repository on every access. removeObserver in release only detaches the
     * observer if this returns the same LiveData as in prepareData.
     */
    private val effectsSource: LiveData<Result<List<ArEffect>>>
        get() = melleVioRepository.getEffectsLiveData()

    private fun createEffectState(path: String): EffectActivation {
        val effectInfo = sdkManagerProvider.provide().config.createEffect(path)
        return effectPlayerActionDataManager.toEffectInfo(effectInfo)
    }

    private fun resetMaskEnabled() {
        if (maskEnabled.value?.peekContent() == true) {
            Event(false).let { event -> maskEnabled.postValue(event) }
        }
    }

    /**
     * On success the list is published, then rebuilt and published again. On failure the error is
     * emitted and the previous list is republished. A null result is ignored.
     */
    private fun onEffectsChanged(result: Result<List<ArEffect>>?) {
        when (result) {
            is Result.Success -> {
                updateEffects(result.data)
                updateEffectList(result.data)
            }
            is Result.Failure -> {
                errors.value = Event(result.exception)
                updateEffects()
            }
            else -> Unit
        }
    }

    private fun ArEffect.isBackground(): Boolean = name == "Background"

    /**
     * Background effects pass only when the license supports background separation.
     */
    private fun ArEffect.isEffectAllowed(): Boolean =
        !isBackground() || LicenseManager.licenseInfo.supportsBgSeparation

    /**
     * Records whether the player can play the effect URI. When it can, text is reset through
     * setEffectText.
     */
    private fun applyEffectIfSupported(effect: ArEffect) {
        val isCanPlay = sdkManagerProvider.provide().canPlay(Uri.parse(effect.uri))
        _effectApplicable.value = Event(isCanPlay)

        if (isCanPlay) {
            resetEffectText()
        }
    }

    /**
     * Keeps entries with the same typeId as noMaskEffect, excluding the beauty mask and disallowed
     * effects.
     */
    private fun filterEffects(effects: List<ArEffect>): List<ArEffect> =
        effects.filter {
            it.typeId == 1001 && it.name != maskBeauty && it.isEffectAllowed()
        }

    private fun resetEffectText() {
        setEffectText("", 0)
    }

    /**
     * Captures beautyEffect from the unfiltered list, because filterEffects drops it. For example,
     * [Beauty, X, Background] without the license becomes [noMask, X].
     */
    private fun updateEffectList(effects: List<ArEffect>) {
        beautyEffect = effects.firstOrNull { it.name == maskBeauty }
        sortedEffects.apply {
            clear()

            noMaskEffect.let { this.add(it) }

            val filteredEffects = filterEffects(effects)
            addAll(filteredEffects.sortByOrder(maskOrderProvider.provide()) { it.name })
        }

        updateEffects()
    }

    private fun updateEffects() {
        // setValue, so this must run on the main thread.
        _effects.value = mapToCheckableList(sortedEffects, selectedEffect, noMaskEffect, downloadingEffectNames)
    }

    fun setEffectText(text: String, position: Int) {
        sdkManagerProvider.provide().startMediaRecording(Uri.parse(selectedEffect.uri), text, position)
    }

    /**
     * Clears player state only when the selection is the beauty or default entry.
     */
    fun clearIfUnchanged() {
        if (selectedEffect == beautyEffect || selectedEffect == noMaskEffect) {
            clearEffectState()
        }
    }

    /**
     * Clears the player file path, then calls resetAndPublish.
     */
    fun clearEffect() {
        sdkManagerProvider.provide().setFilePath(null);
        resetAndPublish()
    }

    /**
     * Resets effectState to an empty info holder, closes the player, and marks nothing selected
     * and nothing applicable.
     */
    fun clearEffectState() {
        _effectState.value = EffectInfoHolder(ArEffectInfo())
        sdkManagerProvider.provide().close()
        effectSelected.value = false
        _effectApplicable.value = Event(false)
    }

    /**
     * Marks the name as downloading and republishes the list before the async fetch, so the UI
     * shows progress.
     */
    fun downloadEffect(checkableArEffect: CheckableArEffect, coroutineScope: CoroutineScope) {
        if (!downloadingEffectNames.contains(checkableArEffect.arEffect.name)) {
            downloadingEffectNames.add(checkableArEffect.arEffect.name)
            updateEffects()
            coroutineScope.launch {
                val result = melleVioRepository.getEffectData(checkableArEffect.arEffect)
                downloadingEffectNames.remove(checkableArEffect.arEffect.name)
                when (result) {
                    is Result.Success -> if (selectedEffect.name == checkableArEffect.arEffect.name) {
                        resetMaskEnabled()
                        applyArEffect(result.data)
                    }

                    is Result.Failure -> {
                        // setValue inside the launched coroutine, so coroutineScope must dispatch
                        // on the main thread.
                        errors.value = Event(result.exception)
                        updateEffects()
                    }
                }
            }
        }
    }

    fun isEffectPlayerReady(): Boolean {
        return sdkManagerProvider.provide().isRecording;
    }

    /**
     * Returns the no-mask name, then the input names in order, then the remaining effect names
     * with selector-true first. For inputs ["A"] and effects noMask, A, B (false), C (true), the
     * result is [noMask, A, C, B]. Returns empty before any list is published.
     */
    fun sortEffectNames(inputSortedMasks: List<String>, selector: (CheckableArEffect) -> Boolean): List<String> {
        return effects.value?.let { effects ->
            mutableListOf<String>().apply {
                val coreMasks = inputSortedMasks.toMutableList()
                coreMasks.add(0, noMaskEffect.name)
                addAll(coreMasks)
                addAll(effects.filter {
                    !coreMasks.contains(it.arEffect.name)
                }.sortedWith(kotlin.Comparator { lhs, rhs ->
                    compareValues(selector(rhs), selector(lhs))
                }).map {
                    it.arEffect.name
                })
            }
        } ?: emptyList()
    }

    /**
     * Unloads each given path on ioDispatcher and suspends until all are done.
     */
    suspend fun invokeEffectPlayerMethod(actionDataList: List<String>) {
        withContext(ioDispatcher) {
            actionDataList.onEach {
                sdkManagerProvider.provide().config.unloadEffect(it)
            }
        }
    }

    val isNonDefaultSelected: Boolean
        get() = selectedEffect != noMaskEffect

    /**
     * Resets, then attaches the observer before the load is triggered, so the loaded result
     * reaches onEffectsChanged.
     */
    fun prepareData(coroutineScope: CoroutineScope) {
        resetToDefault()

        effectsSource.observeForever(effectsObserver)

        coroutineScope.launch {
            melleVioRepository.getEffects()
        }
    }

    fun release() {
        effectsSource.removeObserver(effectsObserver)
        effectPlayerActionDataManager.release()
    }

    internal inner class ActivationListener : EventListener {
        override fun onEffectActivated(path: String) {
            _effectState.value = createEffectState(path)
        }
    }

    /**
     * One observer instance, so the same object is passed to observeForever and removeObserver.
     */
    private val effectsObserver = Observer<Result<List<ArEffect>>> { result ->
        onEffectsChanged(result)
    }

    override fun selectEffect(checkableEffect: CheckableArEffect) {
        selectedEffect = checkableEffect.arEffect
    }


    /**
     * Forces the default selection. The flags are posted asynchronously, but the list is published
     * synchronously.
     */
    fun setMaskEnabled(enabled: Boolean) {
        selectedEffect = noMaskEffect
        maskEnabled.postValue(Event(enabled))
        effectSelected.postValue(false)
        updateEffects()
    }

    fun toggleMaskEnabled() {
        // A missing value counts as false, so the first toggle enables the mask.
        setMaskEnabled(maskEnabled.value?.peekContent() != true)
    }

    /**
     * An unchecked entry becomes the selection, and the mask flag is reset.
     */
    fun onEffectChecked(checkableEffect: CheckableArEffect) {
        if (!checkableEffect.checked) {
            selectedEffect = checkableEffect.arEffect
            resetMaskEnabled()
        } else {
            // When checked is true, the selection falls back to the default entry.
            selectedEffect = noMaskEffect
        }
        updateEffects()
    }

    fun applyBeauty() {
        // Requires both configured strings to be non-blank and a beauty effect found in the last
        // list.
        if (!maskBeauty.isNullOrBlank() && !maskEffectsAssetsPath.isNullOrBlank()) {
            beautyEffect?.let { sdkManagerProvider.provide().setDataSource(it.uri, actionListener) }
        }
    }

    fun applyEffectText(result: String?) {
        // Null or empty text clears the effect instead of setting a file path.
        if (result.isNullOrEmpty()) {
            clearEffect()
        } else {
            sdkManagerProvider.provide().setFilePath(result);
        }
    }

    fun setIntensity(value: Float) {
        sdkManagerProvider.provide().setZoom(value);
    }

    /**
     * Selection is updated first, so effectSelected at the end reflects this effect for every
     * branch.
     */
    fun applyArEffect(arEffect: ArEffect) {
        selectedEffect = arEffect
        val effectUri: Uri = Uri.parse(arEffect.uri);
        if (effectUri == Uri.EMPTY) {
            clearEffectState()
        } else if (effectPlayerActionDataManager.isEffectAvailable(arEffect)) {
            sdkManagerProvider.provide().setDataSource(arEffect.uri, actionListener);
            applyEffectIfSupported(arEffect)
        } else {
            clearEffectState()
            Log.w(
                "BaseArEffectHandler",
                "Feature ${arEffect.name} is not allowed in your plan. Please contact Acme sales manager"
            )
        }
        effectSelected.value = selectedEffect != noMaskEffect
    }
}
