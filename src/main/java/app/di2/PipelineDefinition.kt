/*
 * Koin definition creating a MusicEffectsViewModel with its single dependency resolved from the
 * Koin scope by type; call parameters are ignored.
 */
package app.di2

import app.galdenor.session.MusicEffectsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PipelineDefinition : Function2<Scope, ParametersHolder, MusicEffectsViewModel> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): MusicEffectsViewModel = MusicEffectsViewModel(scope.get())
}
