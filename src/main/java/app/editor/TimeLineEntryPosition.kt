/*
 * Coloured timeline span whose start and end are edited in place.
 */
package app.editor

data class TimeLineEntryPosition(
    var startPosition: Float,
    var endPosition: Float,
    val colorInt: Int
)
