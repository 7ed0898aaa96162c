/*
 * Outcomes returned by UriValidator: a valid file, a broken file, or an unsupported format.
 */
package app.media.gallery

enum class ValidationResult {
    VALID_FILE, BROKEN_FILE, UNSUPPORTED_FORMAT
}
