/*
 * Exposes the result of createDurationFormatter() as a Koin DurationFormatter definition. It is
 * one of three DurationFormatter definitions in this package, next to the rounded and full
 * formatters.
 */
package app.di3

import app.media.gallery.DurationFormatter
import app.media.gallery.createDurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Ignores the scope and parameters; createDurationFormatter() supplies the formatter.
 */
object EmptyStateDefinition : Function2<Scope, ParametersHolder, DurationFormatter> {

    override fun invoke(p1: Scope, p2: ParametersHolder): DurationFormatter {
        return createDurationFormatter()
    }

}
