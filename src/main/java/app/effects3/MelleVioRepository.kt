package app.effects3

import androidx.lifecycle.LiveData
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect

interface MelleVioRepository {

    /**
     * Observable list of effects, for callers that react to later changes instead of calling
     * getEffects again.
     */
    fun getEffectsLiveData(): LiveData<Result<List<ArEffect>>>

    /**
     * Gets the list of AR effects from server.
     */
    suspend fun getEffects(): Result<List<ArEffect>>

    /**
     * Gets data of a single AR effect. This data contains paths to the downloaded resources.
     *
     * @param effect instance of AR effect
     */
    suspend fun getEffectData(effect: ArEffect): Result<ArEffect>

    /**
     * Prepares initial effects.
     */
    suspend fun prepareInitialEffects()
}
