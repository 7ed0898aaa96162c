/*
 * An internal IOException subtype that carries no message, cause or members.
 */
package app.loading

import java.io.IOException

internal class LoadingIoException : IOException()
