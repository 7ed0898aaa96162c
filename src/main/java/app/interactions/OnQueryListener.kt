/*
 * Query callback; as a plain Kotlin interface it needs an object, not a lambda.
 */
package app.interactions

interface OnQueryListener {
    fun onQuery(query: String)
}
