/*
 * Sort direction choices: ascending, descending, or no sorting at all.
 */
package app.media.gallery

enum class SortOrder {
    ASC,
    DESC,
    NONE
}
