/*
 * Returns a new SupportedFormatsProvider as the EffectSetProvider; it takes no dependencies from
 * the Koin scope or parameters.
 */
package app.di3

import camera.EffectSetProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SupportedFormatsDefinition : Function2<Scope, ParametersHolder, EffectSetProvider> {
    override fun invoke(p1: Scope, p2: ParametersHolder): EffectSetProvider {
        return SupportedFormatsProvider()
    }
}
