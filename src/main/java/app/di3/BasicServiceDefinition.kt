/*
 * Supplies the EditorUtilityManager dependency by building a new NoOpSurfaceListener each time it
 * runs, without reading the scope or the parameters.
 */
package app.di3

import app.render.EditorUtilityManager
import app.render.NoOpSurfaceListener
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [EditorUtilityManager].
 */
private object BasicServiceDefinition : (Scope, ParametersHolder) -> EditorUtilityManager {
    override fun invoke(scope: Scope, params: ParametersHolder): EditorUtilityManager {
        return NoOpSurfaceListener()
    }
}
