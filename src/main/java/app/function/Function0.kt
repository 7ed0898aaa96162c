package app.function

/**
 * Counterpart of Function1 to Function12 for calls with no arguments.
 */
interface Function0<R> : Function<R> {
    /** Invokes the function. */
    operator fun invoke(): R
}
