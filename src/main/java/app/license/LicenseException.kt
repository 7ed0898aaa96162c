/*
 * Internal exception type that carries only a message string.
 */
package app.license

internal class LicenseException : Exception {
    constructor(message: String) : super(message)
}
