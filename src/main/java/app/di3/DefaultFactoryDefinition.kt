/*
 * Creates a new StateListHolder with no dependencies, ignoring both the scope and the parameters.
 */
package app.di3

import app.progress.StateListHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DefaultFactoryDefinition = { scope: Scope, it: ParametersHolder ->
    StateListHolder()
}
