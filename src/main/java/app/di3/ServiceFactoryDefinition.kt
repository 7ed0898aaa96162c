/*
 * Creates a MediaStoreObserver for the gallery observer type, passing it the Context and the
 * Invalidatable listener resolved from the Koin scope.
 */
package app.di3

import android.content.Context
import app.gallery4.Registrable as GalleryObserver
import app.gallery4.MediaStoreObserver
import app.media.gallery.Invalidatable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [GalleryObserver].
 */
internal object ServiceFactoryDefinition : (Scope, ParametersHolder) -> GalleryObserver {
    override fun invoke(scope: Scope, params: ParametersHolder): GalleryObserver {
        return MediaStoreObserver(
            context = scope.get<Context>(),
            listener = scope.get<Invalidatable>()
        )
    }
}
