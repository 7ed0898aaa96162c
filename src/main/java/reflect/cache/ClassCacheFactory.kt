/*
 * Picks ClassValueClassCache when java.lang.ClassValue loads at runtime, else WeakClassCache; the
 * check runs only once.
 */
package reflect.cache

@Suppress("TooGenericExceptionCaught")
private val USE_CLASS_VALUE = try {
    Class.forName("java.lang.ClassValue")
    true
} catch (e: Throwable) {
    false
}

fun <V : Any> create(compute: (Class<*>) -> V): ClassCache<V> {
    return if (USE_CLASS_VALUE) ClassValueClassCache(compute) else WeakClassCache(compute)
}
