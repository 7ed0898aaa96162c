/*
 * Koin definition supplying a DayLabelFormatter by calling the app.editor create function,
 * imported here as createDayLabelFormatter; scope and parameters are unused.
 */
package app.di2

import app.editor.DayLabelFormatter
import app.editor.create as createDayLabelFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactoryDefinition : Function2<Scope, ParametersHolder, DayLabelFormatter> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): DayLabelFormatter = createDayLabelFormatter()
}
