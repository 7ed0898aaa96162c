/*
 * Koin definition that builds a ThumbCollectorRegistry around the Android context registered with
 * Koin, read from the scope; call parameters are ignored.
 */
package app.di2

import app.editor.ThumbCollectorRegistry
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextBoundDefinition : Function2<Scope, ParametersHolder, ThumbCollectorRegistry> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ThumbCollectorRegistry = ThumbCollectorRegistry(scope.androidContext())
}
