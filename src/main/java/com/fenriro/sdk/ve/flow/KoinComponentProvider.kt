/*
 * Resolves an ExportActionHandler from the Koin scope tied to the given component callbacks,
 * handing the stored qualifier and parameter producer to the lookup unchanged.
 */
package com.fenriro.sdk.ve.flow

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.export.draft.ExportActionHandler

/**
 * Provider for [ExportActionHandler] function returning type
 */
class KoinComponentProvider(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameter: (() -> ParametersHolder)?
) : () -> ExportActionHandler {
    override fun invoke(): ExportActionHandler {
        // Nothing is cached here: each call asks the scope again, and Koin throws if no definition
        // matches.
        return componentCallbacks.getKoinScope().get(qualifier = qualifier, parameters = parameter)
    }
}
