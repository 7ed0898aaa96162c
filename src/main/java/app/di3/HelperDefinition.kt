package app.di3

import app.progress.PulseAnimator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * No-argument PulseAnimator with no scope dependencies.
 */
val HelperDefinition = { scope: Scope, it: ParametersHolder ->
    PulseAnimator()
}
