/*
 * Koin definition building a GalleryRepository from the Android context and the Long registered
 * under the minVideoSourceDuration qualifier; that named Long must be declared in the same Koin
 * graph, otherwise resolution fails when this runs.
 */
package app.di2

import app.media.gallery.GalleryRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object MinVideoDurationDefinition : Function2<Scope, ParametersHolder, GalleryRepository> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): GalleryRepository =
        GalleryRepository(
            scope.androidContext(),
            scope.get<Long>(named("minVideoSourceDuration"))
        )
}
