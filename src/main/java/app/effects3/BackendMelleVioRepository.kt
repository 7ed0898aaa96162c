/*
 * Merges the remote AR effect list with the local cache, saves the merged list locally and reads
 * results back from the local source, which also backs the LiveData. Cached entries that match a
 * remote entry by name and eTag keep their local data, and entries no longer listed remotely have
 * their directory removed. Bundled mask and LUT assets replace the earlier initial effects.
 */
package app.effects3

import android.util.Log
import androidx.lifecycle.LiveData
import app.alvevo.dao.EffectsLocalDataSource
import app.resources.PreviewPaths
import app.result.Result
import assets.AssetEffectsProvider
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import effects.remote.EffectsRemoteDataSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.File

class BackendMelleVioRepository(
    private val remoteDataSource: EffectsRemoteDataSource,
    private val localDataSource: EffectsLocalDataSource,
    private val assetEffectsProvider: AssetEffectsProvider,
    private val effectsPreviewManager: PreviewPaths,
    private val ioDispatcher: CoroutineDispatcher,
) : MelleVioRepository {

    override fun getEffectsLiveData(): LiveData<Result<List<ArEffect>>> {
        return localDataSource.getEffectsLiveData()
    }

    override suspend fun getEffects(): Result<List<ArEffect>> {
        try {
            val remoteEffects = remoteDataSource.getEffectsList()
            if (remoteEffects !is Result.Success) {
                return remoteEffects
            }

            val cachedEffects = localDataSource.getEffectsList()
            if (cachedEffects !is Result.Success) {
                return cachedEffects
            }

            // The remote list is the base, matched by name. Example: remote [A e1, B e2] with
            // cached [A e1, C e3, D without eTag] gives [cached A, remote B, cached D], and C's
            // directory is removed. A cached entry whose eTag differs keeps the remote entry.
            val newEffects = remoteEffects.data.toMutableList()
            cachedEffects.data.forEach { cachedEffect ->
                if (cachedEffect.eTag == null) {
                    // effect without eTag is kept as is
                    newEffects.add(cachedEffect)
                } else {
                    // The first entry with that name in the merged list is used, including cached
                    // entries appended above.
                    val matchEffectIndex = newEffects.indexOfFirst {
                        it.name == cachedEffect.name
                    }
                    when {
                        // effect is not present in the new list, it means that it is removed from the backend
                        matchEffectIndex == -1 -> {
                            removeEffectDir(cachedEffect)
                        }

                        // this effect is not changed, but type changed
                        newEffects[matchEffectIndex].eTag == cachedEffect.eTag && newEffects[matchEffectIndex].arType != cachedEffect.arType -> {
                            newEffects[matchEffectIndex] =
                                cachedEffect.copy(arType = newEffects[matchEffectIndex].arType)
                        }

                        // this effect has not changed
                        newEffects[matchEffectIndex].eTag == cachedEffect.eTag -> {
                            newEffects[matchEffectIndex] = cachedEffect
                        }
                    }
                }
            }
            newEffects.let {
                localDataSource.saveEffects(it)
            }
        } catch (e: Exception) {
            // Exceptions from either source or the save step are logged and returned as a failure
            // instead of propagating.
            Log.w("BackendEffectsRepo", e)
            return Result.Failure(e)
        }
        // The list is read back from the local source after saving rather than returning
        // newEffects directly.
        return localDataSource.getEffectsList()
    }

    override suspend fun getEffectData(effect: ArEffect): Result<ArEffect> {
        return when (val result = remoteDataSource.getEffectData(effect.uri)) {
            is Result.Success -> {
                // The downloaded location becomes the uri and the preview path is derived from it,
                // and the updated effect is saved before it is returned.
                effect.copy(
                    uri = result.data,
                    preview = effectsPreviewManager.previewPath(result.data)
                ).let {
                    localDataSource.saveEffect(it)
                    Result.Success(it)
                }
            }

            else -> result as Result.Failure
        }
    }

    override suspend fun prepareInitialEffects() {
        withContext(ioDispatcher) {
            // Both asset loads run concurrently while the old initial effects are deleted, and the
            // masks-then-LUTs list is saved once both finish.
            val maskEffectsRequest = async { assetEffectsProvider.getMasks() }
            val lutEffectsRequest = async { assetEffectsProvider.getLuts() }
            localDataSource.deleteInitialEffects()
            (maskEffectsRequest.await() + lutEffectsRequest.await()).let {
                localDataSource.saveEffects(it)
            }
        }
    }

    private suspend fun removeEffectDir(effect: ArEffect) {
        withContext(ioDispatcher) {
            // The uri is treated as a local directory path. The record is deleted only if the
            // directory is already gone or was fully deleted.
            val effectDir = File(effect.uri)
            if (effectDir.exists()) {
                val isDeleted = effectDir.deleteRecursively()
                if (isDeleted) {
                    localDataSource.deleteEffect(effect)
                }
            } else {
                localDataSource.deleteEffect(effect)
            }
        }
    }
}
