/*
 * Koin definition binding Validatable to a new AlwaysTrue instance built without arguments; scope
 * and parameters are not used.
 */
package app.di2

import app.export4.AlwaysTrue
import app.media.gallery.Validatable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionFactoryDefinition : Function2<Scope, ParametersHolder, Validatable> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Validatable = AlwaysTrue()
}
