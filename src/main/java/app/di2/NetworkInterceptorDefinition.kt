/*
 * Koin definition building a GiphyClient from the OkHttp Interceptor registered as
 * networkAvailabilityInterceptor and the unqualified EditorConfigValue; both must be resolvable
 * from the scope when the client is created.
 */
package app.di2

import app.giphy.EditorConfigValue
import app.giphy.GiphyClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import okhttp3.Interceptor

internal object NetworkInterceptorDefinition : Function2<Scope, ParametersHolder, GiphyClient> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): GiphyClient = GiphyClient(
        scope.get<Interceptor>(named("networkAvailabilityInterceptor")),
        scope.get<EditorConfigValue>()
    )
}
