/*
 * Collects view model initializers in registration order and bundles them into an
 * InitializerViewModelFactory. When one class is registered twice, that factory uses the
 * initializer added later.
 */
package app.viewmodel.init

import androidx.lifecycle.a1_2
import androidx.lifecycle.d1_2
import kotlin.reflect.KClass

class InitializerBuilder {

    private val initializers: MutableList<Initializer<*>> = mutableListOf()

    fun <T : a1_2> addInitializer(
        clazz: KClass<T>,
        initializer: CreationExtras.() -> T,
    ) {
        initializers.add(Initializer(clazz.java, initializer))
    }

    @Suppress("SpreadOperator")
    fun build(): d1_2.b_2 =
        InitializerViewModelFactory(*initializers.toTypedArray())
}
