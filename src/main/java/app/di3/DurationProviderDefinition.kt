package app.di3

import app.camera.RecordingDurationProvider
import app.editor2.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [RecordingDurationProvider].
 * The duration is read from [EditorConfig] on every access.
 */
private object DurationProviderDefinition : (Scope, ParametersHolder) -> RecordingDurationProvider {
    override fun invoke(scope: Scope, params: ParametersHolder): RecordingDurationProvider {
        return object : RecordingDurationProvider {
            /**
             * EditorConfig is looked up on every read, so each read returns the current
             * slideShowSourceVideoDuration rather than a value captured at creation. The scope
             * must still be open when this is read.
             */
            override val duration: Long
                get() = scope.get<EditorConfig>().slideShowSourceVideoDuration
        }
    }
}
