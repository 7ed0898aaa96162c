/*
 * Builds a timer binder through createTimerBinder, handing it the TimerStateProvider resolved from
 * the same scope.
 */
package app.di3

import camera.createTimerBinder
import camera.TimerStateProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val RepositoryFactoryDefinition = { scope: Scope, it: ParametersHolder ->
    createTimerBinder(scope.get(TimerStateProvider::class, null, null))
}
