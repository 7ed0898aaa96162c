package app.di3

import app.common.MuteMicConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Default-constructed MuteMicConfig. No dependencies or parameters are used.
 */
val FlagsDefinition = { scope: Scope, it: ParametersHolder ->
    MuteMicConfig()
}
