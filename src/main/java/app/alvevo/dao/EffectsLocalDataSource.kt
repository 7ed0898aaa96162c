/*
 * Wraps EffectDao so each suspending call runs on the injected dispatcher. The two one-shot reads
 * return Result values: they catch exceptions, log a warning and return Failure. Saves and deletes
 * let exceptions reach the caller. The observable list is mapped straight to Success without a
 * dispatcher switch.
 */
package app.alvevo.dao

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.effects3.EffectNotFoundException
import app.result.Result
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class EffectsLocalDataSource(
    private val effectDao: EffectDao,
    private val ioDispatcher: CoroutineDispatcher
) {

    suspend fun deleteEffect(effect: ArEffect) {
        withContext(ioDispatcher) {
            effectDao.deleteEffect(effect)
        }
    }

    suspend fun deleteInitialEffects() {
        withContext(ioDispatcher) {
            effectDao.deleteInitialEffects()
        }
    }

    suspend fun getEffectsByName(name: String): Result<ArEffect> = withContext(ioDispatcher) {
        return@withContext try {
            val effect = effectDao.getEffectByName(name)
            if (effect != null) {
                Result.Success(effect)
            } else {
                // A missing name comes back as a Failure holding EffectNotFoundException, not as a
                // thrown exception, so callers must check the Result.
                Result.Failure(EffectNotFoundException())
            }
        } catch (e: Exception) {
            Log.w("EffectsLocalDataSource", e)
            Result.Failure(e)
        }
    }

    suspend fun getEffectsList(): Result<List<ArEffect>> = withContext(ioDispatcher) {
        return@withContext try {
            Result.Success(effectDao.getEffectsList())
        } catch (e: Exception) {
            Log.w("EffectsLocalDataSource", e)
            Result.Failure(e)
        }
    }

    fun getEffectsLiveData(): LiveData<Result<List<ArEffect>>> {
        // This LiveData never emits Failure: map wraps each list Room delivers, and errors are not
        // caught here as they are in the suspending reads.
        return effectDao.getAllEffects().map { Result.Success(it) }
    }

    suspend fun saveEffect(effect: ArEffect) {
        withContext(ioDispatcher) {
            effectDao.saveEffect(effect)
        }
    }

    suspend fun saveEffects(effects: List<ArEffect>) {
        withContext(ioDispatcher) {
            effectDao.saveEffects(effects)
        }
    }
}
