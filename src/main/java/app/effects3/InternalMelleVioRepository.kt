/*
 * Implements MelleVioRepository on top of a local data source that is seeded from an asset effects
 * provider. The read methods pass straight through to localDataSource, and getEffectData looks up
 * an effect by its name. prepareInitialEffects loads masks and luts at the same time on
 * ioDispatcher, then replaces the stored initial effects with the combined result.
 */
package app.effects3

import androidx.lifecycle.LiveData
import app.alvevo.dao.EffectsLocalDataSource
import assets.AssetEffectsProvider
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class InternalMelleVioRepository(
    private val localDataSource: EffectsLocalDataSource,
    private val assetEffectsProvider: AssetEffectsProvider,
    private val ioDispatcher: CoroutineDispatcher
) : MelleVioRepository {

    override fun getEffectsLiveData(): LiveData<Result<List<ArEffect>>> =
        localDataSource.getEffectsLiveData()

    override suspend fun getEffects(): Result<List<ArEffect>> = localDataSource.getEffectsList()

    override suspend fun getEffectData(effect: ArEffect): Result<ArEffect> =
        localDataSource.getEffectsByName(effect.name)

    override suspend fun prepareInitialEffects() = withContext(ioDispatcher) {
        val masks = async { assetEffectsProvider.getMasks() }
        val luts = async { assetEffectsProvider.getLuts() }

        // The delete starts while both loads may still be running. The save waits for both, and
        // the saved list puts masks before luts.
        localDataSource.deleteInitialEffects()
        localDataSource.saveEffects(masks.await() + luts.await())
    }
}
