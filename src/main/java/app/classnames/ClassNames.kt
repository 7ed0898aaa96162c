/*
 * Returns a class's name from a shared cache; on a miss it asks ServiceLocatorHolder and stores
 * the answer.
 */
package app.classnames

import timing.ServiceLocatorHolder
import kotlin.reflect.KClass

// Names already resolved for each class
private val nameCache: MutableMap<KClass<*>, String> = ServiceLocatorHolder.classNames()

fun KClass<*>.cachedName(): String = nameCache[this] ?: computeName()

fun KClass<*>.computeName(): String = ServiceLocatorHolder.nameOf(this).also { nameCache[this] = it }
