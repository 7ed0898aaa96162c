/*
 * Creates a StoriesMaker from the editor API, the editor configuration, the media size, resolution
 * and aspect ratio services, and the Android context.
 */
package app.di3

import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.media2.AspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.stories.StoriesMaker
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The arguments are positional, so their order must match the StoriesMaker constructor.
 */
val ProcessorDefinition = { scope: Scope, it: ParametersHolder ->
    StoriesMaker(scope.get(EditorApi::class, null, null), scope.get(EditorConfig::class, null, null), scope.get(MediaSizeResolver::class, null, null), scope.get(ResolutionProvider::class, null, null), scope.get(AspectRatioProvider::class, null, null), scope.androidContext())
}
