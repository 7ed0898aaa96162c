package app.di2

import app.analytics.Analytics
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The listener comes from Analytics.createListener; scope and parameters go unused.
 */
internal object EffectServiceDefinition : Function2<Scope, ParametersHolder, Analytics.AnalyticsListener> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Analytics.AnalyticsListener = Analytics.createListener()
}
