/*
 * Gives implementers a default getKoin that, on each call, gets a DependencyContainer from the
 * container held by ServiceLocatorHolder.instance.
 */
package app.di5

import container.DependencyContainer
import timing.ServiceLocatorHolder

/**
 * Provides Koin [DependencyContainer] accessor.
 */
interface KoinAware {
    fun getKoin(): DependencyContainer = ServiceLocatorHolder.instance.getContainer().get()
}
