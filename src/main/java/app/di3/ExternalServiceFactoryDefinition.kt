/*
 * Produces the music editor's action provider from the equalizer effects that EffectRegistry
 * reports as enabled for the Android context held by the Koin scope.
 */
package app.di3

import app.music.editor2.MusicEditorActionProvider
import app.music.editor2.createMusicEditorActionProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import video.effect.EffectRegistry

/**
 * Music Editor Actions Provider.
 *
 * The effect list comes from EffectRegistry.getEnabledEqualizerEffects().
 */
internal object ExternalServiceFactoryDefinition : (Scope, ParametersHolder) -> MusicEditorActionProvider {
    override fun invoke(scope: Scope, params: ParametersHolder): MusicEditorActionProvider {
        val context = scope.androidContext()
        // The list is read each time this definition runs, so it reflects the registry at that
        // moment; whatever it returns, including an empty list, is passed on directly.
        val effects = EffectRegistry.getEnabledEqualizerEffects(context)
        return createMusicEditorActionProvider(effects)
    }
}
