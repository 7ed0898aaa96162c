/*
 * Koin definition binding MediaTrack to an AndroidMediaVoiceRecorder, with both constructor
 * arguments resolved from the scope by their parameter types; parameters go unused.
 */
package app.di2

import audio.recording.AndroidMediaVoiceRecorder
import app.editor2.MediaTrack
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ImageTransformerDefinition : Function2<Scope, ParametersHolder, MediaTrack> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): MediaTrack = AndroidMediaVoiceRecorder(
        scope.get(),
        scope.get()
    )
}
