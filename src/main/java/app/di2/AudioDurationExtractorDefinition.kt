/*
 * Builds a TrackDataValidator by resolving the MediaDurationReader registered under the
 * "audioDurationExtractor" qualifier and passing it to the validator; the scope supplies the
 * reader and the parameters go unused.
 */
package app.di2

import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackValidator
import app.media.MediaDurationReader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object AudioDurationExtractorDefinition : Function2<Scope, ParametersHolder, TrackDataValidator> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackDataValidator {
        // Koin throws if nothing is bound under this exact qualifier name.
        val durationExtractor: MediaDurationReader =
            scope.get(named("audioDurationExtractor"))

        return TrackDataValidator(durationExtractor)
    }
}
