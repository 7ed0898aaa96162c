package app.effects3

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Initializes and holds instance of [MelleVioRepository]
 */
class MelleVioRepositoryProvider(
    private val melleVioRepository: MelleVioRepository,
    private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Starts preparing the initial effects in the background and returns the repository.
     */
    fun provide(): MelleVioRepository {
        // Fire-and-forget: provide returns before the initial effects are saved, and each call
        // starts another preparation run.
        GlobalScope.launch(ioDispatcher) {
            melleVioRepository.prepareInitialEffects()
        }
        return melleVioRepository
    }
}
