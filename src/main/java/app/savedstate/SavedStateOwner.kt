package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A [LifecycleOwner] which exposes a [SavedStateRegistry].
 */
interface SavedStateOwner : LifecycleOwner {
    /**
     * The [SavedStateRegistry] of this `SavedStateOwner`
     */
    val savedStateRegistry: SavedStateRegistry
}
