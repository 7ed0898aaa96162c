/*
 * Wires a SavedStateRegistry to its owner's lifecycle. The expected order is create, then
 * performAttach while the owner is still INITIALIZED, then performRestore before the owner reaches
 * STARTED, with performSave writing the registry state into an outgoing bundle.
 */
package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

/**
 * Controls [SavedStateRegistry].
 *
 *
 * Instances of this class are responsible for recovering saved state, attaching it to a
 * [SavedStateOwner] and exposing it via [savedStateRegistry].
 */
class SavedStateController private constructor(private val owner: SavedStateOwner) {
    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()
    private var restored = false

    fun performAttach() {
        val lcOwner: Lifecycle = owner.lifecycle
        // Attaching in any later state throws IllegalStateException from check.
        check(lcOwner.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lcOwner.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lcOwner)
        // Marks attachment done so performRestore does not attach again.
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            // Lazy attach; it throws too if the owner has already left INITIALIZED.
            performAttach()
        }
        val lcOwner: Lifecycle = owner.lifecycle
        check(!lcOwner.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lcOwner.currentState}"
        }
        savedStateRegistry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
