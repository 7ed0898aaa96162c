/*
 * Turns the AR effect list held by the repository's LiveData into editor Effect items and an error
 * stream, and tracks which effects are downloading. Two mediators combine sources: items are
 * rebuilt when a successful list arrives or the set of downloading names changes, and errors merge
 * list-load failures with download failures. A separate observer, attached by prepareData and
 * detached by stopObserving, forwards loads to the inherited updateEffects and publish.
 * downloadEffect adds a name to the set on the main thread, loads the effect data on the IO
 * dispatcher, then removes the name, which rebuilds the items with fresh isDownloading flags.
 */
package app.editor2

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.android.sortByOrder
import app.editor.ColorGenerator
import app.effects3.MelleVioRepository
import effect.uri.UriEffect
import app.media.gallery.ArEffectListManager
import app.media.gallery.EffectOrderProvider
import app.render.AppDispatchers
import app.result.Result
import app.ui.Event
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.TransitionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Loads AR effects from [MelleVioRepository] and exposes them as effect items
 * together with loading and download errors.
 */
class EditorArEffectHandler internal constructor(
    context: Context,
    colorEffectTypeId: Int,
    maskBeauty: String?,
    private val melleVioRepository: MelleVioRepository,
    colorFilterOrderProvider: EffectOrderProvider,
    private val maskOrderProvider: EffectOrderProvider,
    private val colorGenerator: ColorGenerator
) : ArEffectListManager(context, colorEffectTypeId, colorFilterOrderProvider) {

    private val beautyMaskName = maskBeauty
    private val melleVio: LiveData<Result<List<ArEffect>>> = melleVioRepository.getEffectsLiveData()

    /**
     * Names of effects with a download in progress; written only on the main thread in
     * downloadEffect, and null until the first download, which readSelectedNames treats as empty.
     */
    private val selectedEffectNames = MutableLiveData<Set<String>>()

    /**
     * Represents currently available effects as a list of [Effect].
     */
    private val _effectItems = MediatorLiveData<List<Effect>>()
    /**
     * Mediator sources run only while effectItems has an active observer, so items are computed
     * only then.
     */
    val effectItems: LiveData<List<Effect>>
        get() = _effectItems

    /**
     * Download failures from the IO coroutine; postValue lets them be set off the main thread.
     */
    private val errorEvent = MutableLiveData<Event<Exception>>()
    private val _errors = MediatorLiveData<Event<Exception>>()
    val errors: LiveData<Event<Exception>>
        get() = _errors

    /**
     * Assigned once in init, so prepareData registers and stopObserving removes the same instance.
     */
    private val melleVioObserver: Observer<Result<List<ArEffect>>>

    init {
        melleVioObserver = Observer(::onMelleVioLoaded)

        _effectItems.addSource(melleVio) { result ->
            if (result is Result.Success) {
                _effectItems.value = toColorEffects(result.data)
            }
        }
        // A change in the downloading set rebuilds the list from the last loaded value; if that
        // value is not a Success the list becomes empty.
        _effectItems.addSource(selectedEffectNames) {
            _effectItems.value = toColorEffects(readMelleVio())
        }
        // A Failure leaves effectItems untouched, so the last successful list stays while the
        // error is reported.
        _errors.addSource(melleVio) { result ->
            if (result is Result.Failure) {
                _errors.value = Event(result.exception)
            }
        }
        _errors.addSource(errorEvent) { event ->
            _errors.value = event
        }
    }

    private fun onMelleVioLoaded(effects: Result<List<ArEffect>>?) {
        // Success passes the data to the inherited updateEffects, Failure calls the inherited
        // publish, and a null or other result does nothing.
        if (effects is Result.Success) {
            updateEffects(effects.data)
        } else if (effects is Result.Failure) {
            publish()
        }
    }

    private fun readSelectedNames(): Set<String> {
        return selectedEffectNames.value ?: emptySet()
    }

    private fun readMelleVio(): List<ArEffect> {
        val effects = melleVio.value
        var result: List<ArEffect>? = null
        if (effects is Result.Success) {
            result = effects.data
        }
        return result ?: emptyList()
    }

    /**
     * Keeps only effects of type [COLOR_EFFECT_TYPE], leaving out the beauty mask
     * and the "XYScanner" and "Background" effects.
     */
    private fun List<ArEffect>.filterVisibleEffects(): List<ArEffect> {
        return this
            .filter {
                // When maskBeauty is null no name equals it, so only the two fixed names are
                // removed besides other types.
                it.typeId == COLOR_EFFECT_TYPE &&
                        it.name != beautyMaskName &&
                        it.name != "XYScanner" &&
                        it.name != "Background"
            }
    }

    /**
     * Filters first, then orders by name with the order from maskOrderProvider, read anew on every
     * rebuild, then builds one Effect per item.
     */
    private fun toColorEffects(effectList: List<ArEffect>): List<Effect> {
        return effectList
            .filterVisibleEffects()
            .sortByOrder(maskOrderProvider.provide()) { it.name }
            .map { item ->
                val previewUri = item.preview
                Effect(
                    title = item.name,
                    typeId = COLOR_EFFECT_TYPE,
                    effectUri = Uri.parse(item.uri),
                    previewUri = if (URLUtil.isNetworkUrl(previewUri)) {
                        previewUri?.let { Uri.parse(it) } ?: Uri.EMPTY
                    } else {
                        previewUri?.let { Uri.fromFile(File(it)) } ?: Uri.EMPTY
                    },
                    provider = object : TransitionProvider<UriEffect> {
                        // Each call builds a new UriEffect from the same item URI.
                        override fun provide(): UriEffect {
                            return UriEffect(Uri.parse(item.uri))
                        }
                    },
                    colorInt = colorGenerator.generateColor(item.name),
                    isDownloading = readSelectedNames().contains(item.name),
                )
            }
    }

    /**
     * Starts downloading the effect named [effectName] in [coroutineScope].
     * The name stays in the set of downloading effects until the download ends,
     * and a failed download is published to [errors].
     */
    suspend fun downloadEffect(
        effectName: String,
        coroutineScope: CoroutineScope
    ) {
        // Check and add run together on the main thread, so two calls for the same name cannot
        // both pass; the later one returns early.
        val alreadyDownloading = withContext(Dispatchers.Main.immediate) {
            readSelectedNames().contains(effectName).also { downloading ->
                if (!downloading) selectedEffectNames.value = readSelectedNames() + effectName
            }
        }
        if (alreadyDownloading) {
            return
        }
        coroutineScope.launch(AppDispatchers.getIoDispatcher()) {
            // Looks the effect up in the list as loaded now; if it is absent, the name is removed
            // again so the item stops showing as downloading, and an IllegalArgumentException goes
            // to errors.
            val effect = readMelleVio().find {
                it.name == effectName
            } ?: run {
                withContext(Dispatchers.Main.immediate) {
                    selectedEffectNames.value = readSelectedNames() - effectName
                }
                errorEvent.postValue(
                    Event(IllegalArgumentException("Mask with $effectName name is not present in list"))
                )
                return@launch
            }

            // wait for the result to remove the effect name from the set
            // of effects being downloaded
            val result = melleVioRepository.getEffectData(effect)
            // The name is removed whether the download succeeded or failed, which rebuilds
            // effectItems.
            withContext(Dispatchers.Main.immediate) {
                selectedEffectNames.value = readSelectedNames() - effectName
            }
            if (result is Result.Failure) {
                // propagate error to listeners
                errorEvent.postValue(Event(result.exception))
            }
        }
    }

    /**
     * Detaches only the observer added by prepareData; the mediator sources stay attached.
     */
    fun stopObserving() {
        melleVio.removeObserver(melleVioObserver)
    }

    companion object {
        /**
         * Type id kept by filterVisibleEffects and set on every produced Effect.
         */
        private const val COLOR_EFFECT_TYPE = 1001
    }

    /**
     * observeForever must be called on the main thread, hence the switch to the main dispatcher.
     */
    suspend fun prepareData() {
        withContext(Dispatchers.Main.immediate) {
            melleVio.observeForever(melleVioObserver)
        }
    }
}
