package reflect.cache

/**
 * Maps [Class] instances to values of type [V].
 *
 * @param V the type of value.
 */
abstract class ClassCache<out V : Any> {
    /**
     * Must return a non-null value for every class, per the V : Any bound.
     */
    abstract operator fun get(clazz: Class<*>): V
}
