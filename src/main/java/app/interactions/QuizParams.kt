/*
 * Holds one quiz answer row; its text, selection and placeholder flags change in place.
 */
package app.interactions

data class QuizParams(
    val id: Long,
    var text: String,
    var isSelected: Boolean = false,
    var isPlaceholder: Boolean = false
)
