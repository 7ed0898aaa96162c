/*
 * Builds a CheckableThumbsHolder from the scope's Context, GalleryProvider and IO dispatcher, with
 * ThumbResources.emptyThumbRes as its thumbnail resources.
 */
package app.di3

import android.content.Context
import app.export.draft.ThumbResources
import camera.CheckableThumbsHolder
import gallery.GalleryProvider
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The dispatcher is looked up by the "ioDispatcher" qualifier, and each get throws if no matching
 * definition is registered.
 */
val ContextDefinition = { scope: Scope, it: ParametersHolder ->
    CheckableThumbsHolder(scope.get(Context::class, null, null), scope.get(GalleryProvider::class, null, null), ThumbResources.emptyThumbRes, scope.get(CoroutineDispatcher::class, named("ioDispatcher"), null))
}
