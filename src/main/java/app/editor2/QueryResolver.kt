/*
 * Turns a query string into an InterestResult and signals failure by throwing QueryException.
 */
package app.editor2

import app.interactions.InterestResult

interface QueryResolver {
    @Throws(QueryException::class)
    fun resolve(query: String): InterestResult
}
