/*
 * Declares a single boolean check of whether the implementer is valid.
 */
package app.media.gallery

interface Validatable {
    fun isValid(): Boolean
}
