/*
 * Koin definition binding LoadingScreenApi to a new LoadingScreenManager built with no arguments,
 * so scope and parameters play no part.
 */
package app.di2

import app.loading.LoadingScreenApi
import app.loading.LoadingScreenManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultEffectDefinition : Function2<Scope, ParametersHolder, LoadingScreenApi> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): LoadingScreenApi = LoadingScreenManager()
}
