/*
 * Builds ParametersHolder values: an empty one, or one holding the given arguments as a mutable
 * list.
 */
package app.net.errors

fun createDefault(): ParametersHolder {
    return ParametersHolder()
}

fun create(vararg parameters: Any?): ParametersHolder {
    return ParametersHolder(parameters.toMutableList())
}
