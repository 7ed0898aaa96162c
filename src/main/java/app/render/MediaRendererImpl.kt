package app.render

import android.util.Size
import app.media2.AspectRatioProvider
import com.fenriro.sdk.core.effects.EffectFrameProcessor

/**
 * Supplies EffectFrameProcessor engines. getEngine builds one on its first call, sized by
 * resolving the preview resolution against the current aspect ratio, and returns that same
 * instance afterwards; createEngine makes a new engine for any Size. isSupported returns false and
 * reset does nothing.
 */
class MediaRendererImpl(
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider
) : MediaRenderer {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first getEngine call must not race with
     * another call from a different thread.
     */
    private val engineLazy: Lazy<RenderEngine> = lazy(LazyThreadSafetyMode.NONE) {
        EffectFrameProcessor(mediaSizeResolver.resolveSize(mediaResolutionProvider.getPreviewResolution(),
            aspectRatioProvider.provide()))
    }

    override fun isSupported(): Boolean {
        return false
    }

    /**
     * Returns a fresh engine each time. It isn't stored, so getEngine never returns it.
     */
    override fun createEngine(size: Size): EffectFrameProcessor {
        return EffectFrameProcessor(size)
    }

    override fun getEngine(): RenderEngine {
        return engineLazy.value
    }

    override fun reset() {
        //noop
    }


}
