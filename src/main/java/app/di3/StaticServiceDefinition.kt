package app.di3

import blur.actions.BlurActionProvider
import blur.actions.create as createBlurActionProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory definition for [BlurActionProvider].
 */
internal object StaticServiceDefinition : (Scope, ParametersHolder) -> BlurActionProvider {
    override fun invoke(scope: Scope, params: ParametersHolder): BlurActionProvider {
        // Scope and params are unused. Whether instances are shared depends on
        // createBlurActionProvider().
        return createBlurActionProvider()
    }
}
