/*
 * Builds a new ExoPlayerWrapper on each create call, and calls the provider lambda again each time
 * to get its DurationHelper.
 */
package app.music.player

import android.content.Context
import app.player.PlayerWrapperFactory
import effects.util.DurationHelper

class MusicEffectRendererFactory(
    private val context: Context,
    private val durationHelperProvider: () -> DurationHelper,
) : PlayerWrapperFactory {
    override fun create() =
        ExoPlayerWrapper(
            context,
            durationHelperProvider(),
        )
}
