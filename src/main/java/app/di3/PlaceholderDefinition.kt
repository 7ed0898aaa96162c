/*
 * Supplies a FullDurationFormatter, built without arguments, as a DurationFormatter, without
 * reading the Koin scope or parameters.
 */
package app.di3

import app.format.FullDurationFormatter
import app.media.gallery.DurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PlaceholderDefinition : Function2<Scope, ParametersHolder, DurationFormatter> {
    override fun invoke(p1: Scope, p2: ParametersHolder): DurationFormatter {
        return FullDurationFormatter()
    }
}
