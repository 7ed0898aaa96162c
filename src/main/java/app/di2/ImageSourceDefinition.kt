/*
 * Koin definition creating an AspectSettingsViewModel whose two constructor dependencies are both
 * resolved from the Koin scope by type; parameters are ignored.
 */
package app.di2

import app.galdenor.session.AspectSettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageSourceDefinition : Function2<Scope, ParametersHolder, AspectSettingsViewModel> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): AspectSettingsViewModel = AspectSettingsViewModel(scope.get(), scope.get())
}
