/*
 * Converts one response type into a Result wrapping the Output type.
 */
package app.belnoro

import app.garnerex.Result

interface ResponseMapper<InputParams, Output> {
    fun map(params: InputParams): Result<Output>
}
