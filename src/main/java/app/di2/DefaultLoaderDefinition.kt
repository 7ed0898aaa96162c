/*
 * Koin definition supplying a ConfigHolder from its no-argument constructor; the scope and
 * parameters are not read.
 */
package app.di2

import app.editor2.ConfigHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultLoaderDefinition : Function2<Scope, ParametersHolder, ConfigHolder> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ConfigHolder = ConfigHolder()
}
