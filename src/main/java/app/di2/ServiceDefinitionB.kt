/*
 * Koin definition yielding the QueryResolver returned by app.editor2's create(); the scope and
 * parameters go unused.
 */
package app.di2

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.editor2.QueryResolver as ServiceContract
import app.editor2.create

object ServiceDefinitionB : Function2<Scope, ParametersHolder, ServiceContract> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ServiceContract {
        return create()
    }
}
