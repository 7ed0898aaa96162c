package app.viewmodel.init

import androidx.lifecycle.a1_2
import androidx.lifecycle.d1_2

/**
 * View model factory that creates view models with the registered initializers.
 * When several initializers match a class, the last one wins.
 *
 * @see Initializer
 */
class InitializerViewModelFactory(
    vararg initializers: Initializer<*>,
) : d1_2.b_2 {

    private val initializers = initializers

    override fun <T : a1_2> b(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T {
        // Every matching initializer runs in order and only the last result is kept. Classes must
        // be equal, so subclasses never match.
        val viewModel = initializers.fold<Initializer<*>, a1_2?>(null) { acc, it ->
            if (it.clazz == modelClass) {
                it.initializer(extras) as? a1_2
            } else {
                acc
            }
        } ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")

        // The value came from an initializer registered for exactly modelClass.
        @Suppress("UNCHECKED_CAST")
        return viewModel as T
    }
}
