/*
 * Declares an IOException subtype that carries no message or cause.
 */
package app.editor2

import java.io.IOException

class EditorIOException : IOException()
