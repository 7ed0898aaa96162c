/*
 * Koin definition building a GlideImageLoader bound to whatever host the caller passes as the
 * first parameter. The when tests Fragment, then View, then Context, so the first matching type
 * decides; any other value throws IllegalArgumentException.
 */
package app.di2

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.editor2.GlideImageLoader
import app.media2.ImageLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GlideImageLoaderDefinition : Function2<Scope, ParametersHolder, ImageLoader> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ImageLoader =
        when (val additionalParam = it.elementAt<Any>(0, Any::class)) {
            is Fragment -> GlideImageLoader(fragment = additionalParam)
            is View -> GlideImageLoader(view = additionalParam)
            is Context -> GlideImageLoader(context = additionalParam)
            else -> throw IllegalArgumentException("Illegal source for GlideImageLoader")
        }
}
