/*
 * Runs a block right away if the lifecycle of the view, or of the fragment's view, is at least the
 * given state. Otherwise the block is skipped, not deferred.
 */
package app.android

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

fun View.runWhenViewAtState(state: Lifecycle.State, block: () -> Unit) {
    findViewTreeLifecycleOwner()?.lifecycle?.currentState?.let {
        if (it.isAtLeast(state)) {
            block()
        }
    }
}

fun Fragment.runWhenFragmentAtState(state: Lifecycle.State, block: () -> Unit) {
    // viewLifecycleOwner throws when the fragment has no view, so this check has to come first.
    if (view == null) return

    val lifecycleOwner: LifecycleOwner = viewLifecycleOwner
    lifecycleOwner.lifecycle.currentState.let {
        if (it.isAtLeast(state)) {
            block()
        }
    }
}
