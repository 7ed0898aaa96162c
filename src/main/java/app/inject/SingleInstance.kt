/*
 * Keeps one value per definition: create resolves inside ServiceLocatorHolder.synchronized on this
 * object only while none is stored, and every later create or resolve returns the stored value.
 */
package app.inject

import definition.Definition
import timing.ServiceLocatorHolder

class SingleInstance<T>(
    beanDefinition: Definition<T>
) : BeanInstance<T>(beanDefinition) {

    private var instance: T? = null

    /**
     * Throws if resolution stored null, which a nullable T allows.
     */
    private fun requireInstance(): T =
        instance ?: throw IllegalStateException("Single instance created couldn't return value")

    override fun resolve(context: InstanceContext): T =
        if (instance == null)
            super.resolve(context)
        else requireInstance()

    override fun create(context: InstanceContext): T {
        ServiceLocatorHolder.synchronized(this) {
            if (!isCreated(context)) {
                instance = resolve(context)
            }
        }
        return requireInstance()
    }

    fun isCreated(context: InstanceContext): Boolean =
        instance != null

}
