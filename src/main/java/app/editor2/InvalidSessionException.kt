/*
 * An IllegalArgumentException subtype with no message or extra state.
 */
package app.editor2

class InvalidSessionException : IllegalArgumentException()
