/*
 * Callback types for license checks, editor startup and setting license properties.
 */
package app.license

fun interface LicenseStateCallback {
    fun onResult(isValid: Boolean)
}

interface EditorListener {
    fun onLicenseInitialized()
}

interface LicensePropertySetter {
    fun setProperty(key: String, value: String)
}
