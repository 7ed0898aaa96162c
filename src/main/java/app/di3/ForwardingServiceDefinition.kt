/*
 * Exposes the DraftManager held in the scope as BaseDraftManager, so a request for either type
 * gets whatever the DraftManager definition provides.
 */
package app.di3

import app.media.gallery.DraftManager
import app.media.gallery.BaseDraftManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * DraftSource is served by the DraftManager single.
 */
internal object ForwardingServiceDefinition : (Scope, ParametersHolder) -> BaseDraftManager {
    override fun invoke(scope: Scope, params: ParametersHolder): BaseDraftManager {
        return scope.get<DraftManager>()
    }
}
