package app.di2

import app.media.gallery.DurationFormatter
import app.media.gallery.DurationFormatterFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Resolution parameters and scope are ignored; the formatter comes only from
 * DurationFormatterFactory.create().
 */
object EmptyServiceDefinition : Function2<Scope, ParametersHolder, DurationFormatter> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DurationFormatter {
        return DurationFormatterFactory.create()
    }
}
