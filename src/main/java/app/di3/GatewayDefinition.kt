/*
 * Builds the TrackStore as a TrackStoreImpl wrapping the SessionSerializer resolved from the Koin
 * scope. The lookup fails if no SessionSerializer is registered.
 */
package app.di3

import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media.gallery.TrackStoreImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object GatewayDefinition : Function2<Scope, ParametersHolder, TrackStore> {

    override fun invoke(p1: Scope, p2: ParametersHolder): TrackStore {
        return TrackStoreImpl(p1.get<SessionSerializer>())
    }
}
