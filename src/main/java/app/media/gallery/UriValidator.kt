/*
 * Classifies a nullable URI into one of the ValidationResult values.
 */
package app.media.gallery

import android.net.Uri

interface UriValidator {
    fun validate(uri: Uri?): ValidationResult
}
