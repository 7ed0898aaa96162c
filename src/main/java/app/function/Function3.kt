package app.function

/**
 * A function with three parameters.
 *
 * @param P1 the type of parameter 1
 * @param P2 the type of parameter 2
 * @param P3 the type of parameter 3
 */
interface Function3<in P1, in P2, in P3, out R> : Function<R> {
    /** Invokes the function with the specified arguments. */
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
