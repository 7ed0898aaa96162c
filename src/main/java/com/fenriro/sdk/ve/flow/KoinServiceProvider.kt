/*
 * Resolves a MediaAccessChecker from the Koin scope tied to the given component callbacks, handing
 * the stored qualifier and parameter producer to the lookup unchanged.
 */
package com.fenriro.sdk.ve.flow

import android.content.ComponentCallbacks
import app.media2.MediaAccessChecker
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Provider for [MediaAccessChecker] function returning type
 */
class KoinServiceProvider(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameter: (() -> ParametersHolder)?
) : () -> MediaAccessChecker {
    override fun invoke(): MediaAccessChecker {
        // Nothing is cached here: each call asks the scope again, and Koin throws if no definition
        // matches.
        return componentCallbacks.getKoinScope().get(qualifier = qualifier, parameters = parameter)
    }
}
