package app.function

/**
 * A function with two parameters.
 *
 * @param P1 the type of parameter 1
 * @param P2 the type of parameter 2
 */
interface Function2<in P1, in P2, out R> : Function<R> {
    /** Invokes the function with the specified arguments. */
    operator fun invoke(p1: P1, p2: P2): R
}
