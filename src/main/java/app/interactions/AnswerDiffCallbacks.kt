/*
 * Lets the answer list diff QuizParams rows: a matching id means the same row, and full data-class
 * equality means unchanged content.
 */
package app.interactions

import androidx.recyclerview.widget.DiffUtil

val itemCallback: DiffUtil.ItemCallback<QuizParams> = object : DiffUtil.ItemCallback<QuizParams>() {
    override fun areItemsTheSame(oldItem: QuizParams, newItem: QuizParams) =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: QuizParams, newItem: QuizParams) =
        oldItem == newItem

}
