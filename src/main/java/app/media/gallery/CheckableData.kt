/*
 * Pairs any value with a mutable checked flag for selectable lists.
 */
package app.media.gallery

data class CheckableData<T>(
        val data: T,
        var checked: Boolean
)
