/*
 * Supplies render engines in two ways: a preview engine built on first request and reused until
 * reset, and a new offline engine on every createEngine call. Construction loads the native
 * library and initializes the utility manager before any engine can be built. Both kinds of engine
 * come from PlayerFactory with the same maxFaces.
 */
package app.effects2

import android.util.Size
import app.media2.AspectRatioProvider
import app.render.EditorUtilityManager
import app.render.MediaRenderer
import app.render.MediaSizeResolver
import app.render.RenderEngine
import app.render.ResolutionProvider

class CachedPlayerProvider(
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val maxFaces: Int,
    editorUtilityManager: EditorUtilityManager
) : MediaRenderer {

    private var cachedPlayer: RenderEngine? = null

    override fun isSupported(): Boolean = true

    init {
        System.loadLibrary("native-core-sdk")
        editorUtilityManager.initialize()
    }

    override fun getEngine(): RenderEngine {
        return cachedPlayer ?: createPlayer().also {
            cachedPlayer = it
        }
    }

    override fun createEngine(size: Size): RenderEngine {
        return createOfflinePlayer(size)
    }

    override fun reset() {
        cachedPlayer = null
    }

    private fun createPlayer(): RenderEngine {
        val resolution = mediaResolutionProvider.getPreviewResolution()
        // The preview size is derived from the current preview resolution and aspect ratio. These
        // are read only when a new engine is built, so later changes take effect only after reset.
        val size = mediaSizeResolver.resolveSize(
            resolution,
            aspectRatioProvider.provide()
        )
        return PlayerFactory.createPlayer(size, maxFaces)
    }

    private fun createOfflinePlayer(size: Size): RenderEngine {
        return PlayerFactory.createOfflinePlayer(size, maxFaces)
    }

}
