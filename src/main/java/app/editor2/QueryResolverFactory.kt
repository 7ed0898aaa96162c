/*
 * Supplies a resolver that ignores the query and always succeeds with an empty list.
 */
package app.editor2

import app.interactions.InterestResult

fun create(): QueryResolver = object : QueryResolver {
    override fun resolve(query: String): InterestResult = InterestResult.Success(emptyList())
}
