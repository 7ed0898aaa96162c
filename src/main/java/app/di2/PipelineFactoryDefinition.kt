/*
 * Koin definition wrapping a dependency resolved from the scope by type in a new
 * EditorConfigValue; parameters go unused.
 */
package app.di2

import app.giphy.EditorConfigValue
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PipelineFactoryDefinition : Function2<Scope, ParametersHolder, EditorConfigValue> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): EditorConfigValue = EditorConfigValue(scope.get())
}
