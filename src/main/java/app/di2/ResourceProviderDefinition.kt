/*
 * Koin definition supplying InteractionsProvider by delegating to InteractionsFactory.create, so
 * construction details stay in the factory; scope and parameters are ignored.
 */
package app.di2

import app.effects.InteractionsFactory
import app.effects.InteractionsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ResourceProviderDefinition : Function2<Scope, ParametersHolder, InteractionsProvider> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): InteractionsProvider = InteractionsFactory.create()
}
