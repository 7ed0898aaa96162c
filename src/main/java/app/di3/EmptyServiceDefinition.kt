/*
 * Supplies CountdownController as a new NoOpController each time it runs, without reading the
 * scope or the parameters.
 */
package app.di3

import camera.CountdownController
import app.progress.NoOpController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [CountdownController].
 */
internal object EmptyServiceDefinition : (Scope, ParametersHolder) -> CountdownController {
    override fun invoke(scope: Scope, params: ParametersHolder): CountdownController {
        return NoOpController()
    }
}
