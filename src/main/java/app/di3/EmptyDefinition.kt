package app.di3

import app.music.editor2.AnimatorTransition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * No-argument AnimatorTransition. Neither scope nor parameters are read.
 */
internal val EmptyDefinition = { scope: Scope, it: ParametersHolder ->
    AnimatorTransition()
}
