/*
 * Koin definition that supplies the PopupFactory interface as a new DraftOptionsPopupFactory,
 * built without dependencies; scope and parameters are ignored.
 */
package app.di2

import app.drafts.DraftOptionsPopupFactory
import app.ui.PopupFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MetricsDefinition : Function2<Scope, ParametersHolder, PopupFactory> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): PopupFactory = DraftOptionsPopupFactory()
}
