/*
 * Koin definition that satisfies requests for ItemsProvider with a SystemTypefaceProvider,
 * constructed without arguments, ignoring scope and parameters.
 */
package app.di2

import app.effects.ItemsProvider
import app.style.SystemTypefaceProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultSessionDefinition : Function2<Scope, ParametersHolder, ItemsProvider> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ItemsProvider = SystemTypefaceProvider()
}
