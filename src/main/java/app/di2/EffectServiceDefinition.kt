package app.di2

import analytics.Analytics
import app.analytics.AnalyticsReporter
import app.license.FenriroLicenseManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The listener is the reporter that sends the events through the licence library; parameters go unused.
 */
internal object EffectServiceDefinition : Function2<Scope, ParametersHolder, Analytics.AnalyticsListener> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Analytics.AnalyticsListener =
        AnalyticsReporter(FenriroLicenseManager, scope.get(), scope.get())
}
