/*
 * Koin definition that answers requests for AspectRatioProvider with a DefaultAspectRatioProvider
 * built from its no-argument constructor, ignoring parameters.
 */
package app.di2

import app.editor.AspectRatioProvider
import app.editor.DefaultAspectRatioProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageDecoderDefinition : Function2<Scope, ParametersHolder, AspectRatioProvider> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): AspectRatioProvider = DefaultAspectRatioProvider()
}
