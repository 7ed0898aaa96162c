/*
 * Koin definition that returns the formatter from createDurationFormatter(), ignoring both the
 * scope and the resolution parameters.
 */
package app.di2

import app.media.gallery.DurationFormatter
import app.media.gallery.createDurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object NullServiceDefinition : Function2<Scope, ParametersHolder, DurationFormatter> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DurationFormatter {
        return createDurationFormatter()
    }
}
