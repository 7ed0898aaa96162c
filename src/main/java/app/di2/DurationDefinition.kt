/*
 * Koin definition for a bare Long: it resolves EditorConfig from the scope and returns its
 * slideShowSourceVideoDurationMs value.
 */
package app.di2

import app.editor2.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DurationDefinition : Function2<Scope, ParametersHolder, Long> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Long = scope.get<EditorConfig>().slideShowSourceVideoDurationMs
}
