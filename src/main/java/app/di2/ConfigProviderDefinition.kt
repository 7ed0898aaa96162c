/*
 * Koin definition that supplies ThemeColors by calling createThemeColors on each invocation; the
 * scope and parameters are not consulted.
 */
package app.di2

import app.effects.ThemeColors
import app.effects.createThemeColors
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConfigProviderDefinition : Function2<Scope, ParametersHolder, ThemeColors> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ThemeColors = createThemeColors()
}
