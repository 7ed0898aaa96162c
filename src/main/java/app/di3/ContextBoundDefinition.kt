/*
 * Builds a ResetDialogProviderImpl from the Context resolved in the Koin scope; the parameters
 * holder is ignored, so callers pass nothing.
 */
package app.di3

import android.content.Context
import app.dialog.ResetDialogProvider
import app.dialog.ResetDialogProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ContextBoundDefinition : Function2<Scope, ParametersHolder, ResetDialogProvider> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ResetDialogProvider {
        return ResetDialogProviderImpl(p1.get<Context>())
    }
}
