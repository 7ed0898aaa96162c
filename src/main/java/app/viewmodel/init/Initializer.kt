package app.viewmodel.init

import androidx.lifecycle.a1_2

/**
 * Registration information for mapping a view model class to its creational lambda.
 */
class Initializer<T : a1_2>(
    val clazz: Class<T>,
    val initializer: (CreationExtras) -> T,
)
