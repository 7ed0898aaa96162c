/*
 * Koin definition binding AlertShower to a new EditorAlertShower created with no arguments; the
 * scope and parameters are not consulted.
 */
package app.di2

import app.alert.AlertShower
import app.alert.EditorAlertShower
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProcessorDefinition : Function2<Scope, ParametersHolder, AlertShower> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): AlertShower = EditorAlertShower()
}
