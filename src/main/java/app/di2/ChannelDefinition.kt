/*
 * Koin definition that answers every request for an ActionProvider with a new
 * TimelineActionsProvider, ignoring both scope and parameters.
 */
package app.di2

import app.transitions.ActionProvider
import app.transitions.TimelineActionsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChannelDefinition : Function2<Scope, ParametersHolder, ActionProvider> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ActionProvider = TimelineActionsProvider()
}
