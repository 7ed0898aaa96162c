/*
 * Supplies a new DefaultExternalDraftInterceptor as the ExternalDraftInterceptor. Building it
 * needs nothing from the Koin scope or its parameters.
 */
package app.di3

import app.export.draft.DefaultExternalDraftInterceptor
import app.export.draft.ExternalDraftInterceptor
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultCodecDefinition : Function2<Scope, ParametersHolder, ExternalDraftInterceptor> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ExternalDraftInterceptor {
        return DefaultExternalDraftInterceptor()
    }
}
