/*
 * Returns a ScreenInsetsProvider that holds the Koin scope itself, so the provider can resolve the
 * Android context on each call.
 */
package app.di3

import camera.LayoutProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ScreenInsetsDefinition : Function2<Scope, ParametersHolder, LayoutProvider> {

    override fun invoke(p1: Scope, p2: ParametersHolder): LayoutProvider {
        return ScreenInsetsProvider(p1)
    }

}
