/*
 * Registers the video playback dependencies in a Koin module. A single shared PlayerPool is built
 * with a factory that asks Koin for a VideoPlayer on every create call. Because VideoPlayer is a
 * factory binding, each call yields a new instance wired from injected helpers and the Android
 * context. The single PlayerWrapperFactory is chosen once, from the bound PlayerType, the first
 * time it is resolved.
 */
package app.di4

import app.music.player.MusicEffectRendererFactory
import app.player.PlayerWrapperFactory
import app.timeline2.AvPlayerWrapperFactory
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioBackend
import effects.util.DurationHelper
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import video2.PlayerPool
import video2.PlayerType
import video2.VideoPlayer
import video2.VideoPlayerFactory

/**
 * Holds the Koin module with the video player definitions.
 * Use [koinModule] to connect it to Koin.
 */
class KoinModuleHolder {

    val koinModule = module {
        single<PlayerPool> {
            PlayerPool(playerFactory = object : VideoPlayerFactory {
                override fun create(): VideoPlayer {
                    // Resolving here rather than capturing one player means each create returns a
                    // fresh VideoPlayer.
                    return get()
                }
            })
        }

        factory<VideoPlayer> {
            app.player.VideoPlayer(
                maskRendererFactory = get(),
                durationHelper = get(),
                playerWrapperFactory = get(),
                context = androidContext()
            )
        }

        // Currently EXO, so the MusicEffectRendererFactory branch below is the one taken.
        factory { PlayerType.EXO }

        factory { AudioBackend.OBOE }

        // The player wrapper factory depends on the configured player type
        single<PlayerWrapperFactory> {
            val playerType = get<PlayerType>()
            // The when covers both PlayerType cases, so it yields a factory for either value.
            when (playerType) {
                PlayerType.EXO -> MusicEffectRendererFactory(
                    context = androidContext(),
                    durationHelperProvider = { get<DurationHelper>() }
                )

                PlayerType.AV -> AvPlayerWrapperFactory(
                    context = androidContext(),
                    audioBackend = get<AudioBackend>()
                )
            }
        }
    }
}
