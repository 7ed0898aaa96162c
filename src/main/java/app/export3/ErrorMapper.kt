/*
 * Single-method contract that turns any thrown failure into an ExportError category.
 */
package app.export3

internal fun interface ErrorMapper {

    fun map(t: Throwable): ExportError
}
