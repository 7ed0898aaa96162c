/*
 * Koin definition building an ImageCacheWriter from the Android context registered with Koin plus
 * three further dependencies that the scope resolves by the constructor's parameter types, in
 * order; call parameters are ignored.
 */
package app.di2

import app.media2.ImageCacheWriter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CompositeLoaderDefinition : Function2<Scope, ParametersHolder, ImageCacheWriter> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ImageCacheWriter = ImageCacheWriter(
        scope.androidContext(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
