/*
 * Starts background initialization on the IO dispatcher: it sets the license manager's listener,
 * then initializes Analytics with a reporter built from that manager and two scope-resolved
 * services.
 */
package app.di3

import app.analytics.AnalyticsReporter
import app.analytics.EditorInitListener
import app.aspect.AspectSettingsProvider
import app.license.FenriroLicenseManager as LicenseManager
import app.media.gallery.SessionSerializer
import app.render.AppDispatchers
import analytics.Analytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The definition's value is the launched Job, returned at once. Under GlobalScope the work is not
 * cancelled along with any Koin scope.
 */
val PreloadSingleDefinition = { scope: Scope, it: ParametersHolder ->
    (GlobalScope.launch(AppDispatchers.getIoDispatcher()) {
        // The listener is assigned before Analytics.initialize runs, within the same coroutine.
        LicenseManager.listener = EditorInitListener()
        Analytics.initialize(AnalyticsReporter(LicenseManager, scope.get(SessionSerializer::class, null, null), scope.get(AspectSettingsProvider::class, null, null)))
    })
}
