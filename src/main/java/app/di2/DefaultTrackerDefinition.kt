/*
 * Koin definition binding the ColorGenerator interface to a new StringColorGenerator; no
 * dependencies are resolved and parameters are ignored.
 */
package app.di2

import app.editor.ColorGenerator
import app.editor.StringColorGenerator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultTrackerDefinition : Function2<Scope, ParametersHolder, ColorGenerator> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ColorGenerator = StringColorGenerator()
}
