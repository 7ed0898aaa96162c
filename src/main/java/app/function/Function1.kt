package app.function

/**
 * A function with one parameter.
 *
 * @param P1 the type of parameter 1
 */
interface Function1<in P1, out R> : Function<R> {
    /** Invokes the function with the specified argument. */
    operator fun invoke(p1: P1): R
}
