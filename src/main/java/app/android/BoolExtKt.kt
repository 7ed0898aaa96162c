package app.android

/**
 * Both null and false map to 0.
 */
fun Boolean?.toInt() = if (this == true) 1 else 0

/**
 * To be used in place of `return` if `when` branch, or other context,
 * cannot be captured by Kotlin compiler check.
 */
fun <T> /* app.android. */T.exhaustive(): T = this
