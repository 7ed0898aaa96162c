/*
 * Bundles the container, scope and optional parameters passed to instance creation.
 */
package app.inject

import org.koin.core.parameter.ParametersHolder
import container.DependencyContainer
import scope.Scope

class InstanceContext(
    val koin: DependencyContainer,
    val scope: Scope,
    val parameters: ParametersHolder? = null
)
