package app.function

/**
 * A function with five parameters.
 *
 * @param P1 the type of parameter 1
 * @param P2 the type of parameter 2
 * @param P3 the type of parameter 3
 * @param P4 the type of parameter 4
 * @param P5 the type of parameter 5
 */
interface Function5<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
