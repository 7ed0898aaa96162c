package app.function

/**
 * A function with eight parameters.
 *
 * @param P1 the type of parameter 1
 * @param P2 the type of parameter 2
 * @param P3 the type of parameter 3
 * @param P4 the type of parameter 4
 * @param P5 the type of parameter 5
 * @param P6 the type of parameter 6
 * @param P7 the type of parameter 7
 * @param P8 the type of parameter 8
 */
interface Function8<in P1, in P2, in P3, in P4, in P5, in P6, in P7, in P8, out R> : Function<R>
