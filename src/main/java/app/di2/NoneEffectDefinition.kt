/*
 * Koin definition that yields the constant ExtensionMode.NONE, whatever the scope or parameters
 * contain.
 */
package app.di2

import app.editor.ExtensionMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NoneEffectDefinition : Function2<Scope, ParametersHolder, ExtensionMode> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ExtensionMode = ExtensionMode.NONE
}
