/*
 * Produces values by delegating each create call straight to the inherited resolve.
 */
package app.inject

import definition.Definition

class FactoryInstance<T>(
    beanDefinition: Definition<T>
) : BeanInstance<T>(beanDefinition) {

    override fun create(context: InstanceContext): T = resolve(context)

}
