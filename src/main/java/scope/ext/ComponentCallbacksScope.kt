/*
 * Resolves a scope for the receiver by its runtime type, with a final fallback branch.
 */
package scope.ext

import android.content.ComponentCallbacks

val ComponentCallbacks.scope: ys.a_2
    get() = when (this) {
        is `is`.a_2 -> a()
        is os.b_2 -> a()
        is os.a_2 -> getKoin().e().b()
        else -> ps.b_2.a.get().e().b()
    }
