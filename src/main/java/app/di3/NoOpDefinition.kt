/*
 * Supplies a RoundedDurationFormatter, constructed with no arguments, as a DurationFormatter; the
 * Koin scope and parameters are not consulted.
 */
package app.di3

import app.format.RoundedDurationFormatter
import app.media.gallery.DurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object NoOpDefinition : Function2<Scope, ParametersHolder, DurationFormatter> {

    override fun invoke(p1: Scope, p2: ParametersHolder): DurationFormatter {
        return RoundedDurationFormatter()
    }

}
