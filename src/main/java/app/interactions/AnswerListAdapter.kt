/*
 * Shows an editable list of quiz answers, one QuizParams item per row, each row with a text field,
 * a selection toggle and a delete icon. Typing into a row turns the item from placeholder to
 * filled, may auto-select it, and reports through onInputStarted, while the text watcher writes
 * the text straight into the item. Selection and placeholder state live in the items and change in
 * place, so selectAnswer redraws every row with notifyDataSetChanged. Adding or removing rows goes
 * through submitList and ends in onListChanged. A delete either drops the row, when canAddAnswer
 * holds, or clears it back to a placeholder.
 */
package app.interactions

import android.graphics.PorterDuff
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.effects.TextLimitWatcher
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.ui.BaseViewHolder
import app.ui.util.resetEditText

class AnswerListAdapter(
    private val maxAnswers: Int,
    private val onInputStarted: () -> Unit,
    private val onSelectItem: () -> Unit,
    private val onListChanged: () -> Unit,
) : ListAdapter<QuizParams, BaseViewHolder<QuizParams>>(itemCallback) {

    /**
     * Binds one answer row; its views are looked up by id on each use rather than kept in fields.
     */
    inner class AnswerViewHolder(itemView: View) : BaseViewHolder<QuizParams>(itemView) {

        /**
         * Keeps the bound item in step with typing; the item is looked up by adapterPosition at
         * each callback, so the watcher follows whatever row the holder currently shows.
         */
        private inner class AnswerTextWatcher(
            editText: AppCompatEditText,
            maxLines: Int,
        ) : TextLimitWatcher(editText, maxLines) {

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                super.onTextChanged(s, start, before, count)

                // showAsFilled runs before selectLastAnswer so that this row's cleared placeholder
                // flag already counts when noPlaceholders is checked.
                if (s.isNullOrEmpty()) {
                    showAsPlaceholder()
                } else {
                    showAsFilled()
                    selectLastAnswer()
                    onInputStarted()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                val answer = getItem(adapterPosition)
                // Writes the text into the list item itself, so the stored text follows the field
                // without a new list being submitted; a null text becomes an empty string.
                answer.text = s?.toString() ?: ""
            }
        }

        private val textWatcher = AnswerTextWatcher(
            itemView.findViewById(R.id.answerEditView),
            itemView.context.resources.getInteger(R.integer.maxLines)
        )

        private fun showAsFilled() {
            getItem(adapterPosition).isPlaceholder = false
            setDeleteTint(false)
        }

        /**
         * Auto-selects the row being typed into only when exactly two rows are filled, none are
         * placeholders and nothing is selected. For example, with two rows where the second has
         * just been filled and no row is selected, the second row becomes selected.
         */
        private fun selectLastAnswer() {
            if (filledAnswers.size == 2 && noPlaceholders() && noneSelected()) {
                getItem(adapterPosition).isSelected = true
                itemView.findViewById<AppCompatImageView>(R.id.answerSelectionView).isActivated = true
            }
        }

        private fun showAsPlaceholder() {
            getItem(adapterPosition).isPlaceholder = true
            setDeleteTint(true)
        }

        /**
         * For a placeholder, the watcher is detached while the field is cleared, so the clear does
         * not write an empty text into the item. The stored text then shows as the hint, or the
         * default hint when that text is empty.
         */
        private fun bindText(isPlaceholder: Boolean, text: String) {
            if (isPlaceholder) {
                val answerEdit = itemView.findViewById<AppCompatEditText>(R.id.answerEditView)
                answerEdit.removeTextChangedListener(textWatcher)
                answerEdit.setText("")
                answerEdit.addTextChangedListener(textWatcher)
                answerEdit.hint =
                    if (text.isEmpty()) answerEdit.context.getString(R.string.answerHint) else text
            } else {
                itemView.findViewById<AppCompatEditText>(R.id.answerEditView).setText(text)
            }
        }

        /**
         * Tints the delete icon with the placeholder or filled colour, with SRC_IN replacing the
         * image's own colour.
         */
        private fun setDeleteTint(isPlaceholder: Boolean) {
            val colorId = if (isPlaceholder) R.color.colorPlaceholder else R.color.colorFilled
            val deleteImage = itemView.findViewById<ImageView>(R.id.deleteImageView)
            deleteImage.setColorFilter(
                ContextCompat.getColor(deleteImage.context, colorId),
                PorterDuff.Mode.SRC_IN
            )
        }

        /**
         * Hides both icons and resets the field, detaching the watcher first so the reset changes
         * no item.
         */
        fun recycle() {
            itemView.findViewById<ImageView>(R.id.deleteImageView).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.answerSelectionView).visibility = View.GONE
            itemView.findViewById<AppCompatEditText>(R.id.answerEditView).apply {
                removeTextChangedListener(textWatcher)
                resetEditText()
            }
        }

        override fun bind(data: QuizParams) {
            // Removing before adding means the watcher is attached only once, even when the holder
            // is bound again.
            itemView.findViewById<AppCompatEditText>(R.id.answerEditView).removeTextChangedListener(textWatcher)
            itemView.findViewById<AppCompatEditText>(R.id.answerEditView).addTextChangedListener(textWatcher)

            // Placeholder rows ignore selection clicks.
            itemView.findViewById<AppCompatImageView>(R.id.answerSelectionView).setThrottledClickListener {
                if (!data.isPlaceholder) {
                    selectAnswer(adapterPosition)
                }
            }
            itemView.findViewById<AppCompatImageView>(R.id.answerSelectionView).isActivated = data.isSelected

            bindText(data.isPlaceholder, data.text)
            setDeleteTint(data.isPlaceholder)

            itemView.findViewById<ImageView>(R.id.deleteImageView).setThrottledClickListener {
                if (data.isPlaceholder) return@setThrottledClickListener

                // When a row may be removed, it is dropped; otherwise its text is cleared and it
                // stays as a placeholder. In both cases, if the deleted row held the selection,
                // the selection passes to the first filled unselected row. When no such row
                // exists, indexOfFirst gives -1, so selectAnswer clears every selection.
                if (canAddAnswer()) {
                    removeAnswer(adapterPosition)
                    if (data.isSelected) {
                        val firstFilledUnselected =
                            currentList.indexOfFirst { !it.isPlaceholder && !it.isSelected }
                        selectAnswer(firstFilledUnselected)
                    }
                } else {
                    // Clearing the text also fires the watcher, which marks the item as a
                    // placeholder and stores an empty text.
                    itemView.findViewById<AppCompatEditText>(R.id.answerEditView).setText("")
                    showAsPlaceholder()
                    if (data.isSelected) {
                        val firstFilledUnselected =
                            currentList.indexOfFirst { !it.isPlaceholder && !it.isSelected }
                        selectAnswer(firstFilledUnselected)
                    }
                }
            }
        }
    }

    // A row may be removed only while more than two rows exist and the filled ones stay under the limit
    private fun canAddAnswer() = currentList.size > 2
            && filledAnswers.size < maxAnswers

    /**
     * Every row uses the answer_item layout and the same holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<QuizParams> {
        val layoutInflater = parent.context.layoutInflater
        val itemView = layoutInflater.inflate(R.layout.answer_item, parent, false)
        return AnswerViewHolder(itemView)
    }

    /**
     * Runs after each submitted list is committed, including those from addAnswer, removeAnswer
     * and resetVisibleHolders.
     */
    override fun onCurrentListChanged(
        previousList: MutableList<QuizParams>,
        currentList: MutableList<QuizParams>
    ) {
        onListChanged()
    }

    /**
     * Appends a row by submitting a new list, so the diff callbacks decide which rows change.
     */
    fun addAnswer(emptyAnswer: QuizParams) {
        submitList(currentList + emptyAnswer)
    }

    /**
     * Marks only the row at index as selected and clears all the others; an out-of-range index
     * such as -1 leaves nothing selected. Because the items change in place, every row is redrawn
     * before onSelectItem runs.
     */
    fun selectAnswer(index: Int) {
        currentList.forEachIndexed { i, item -> item.isSelected = i == index }
        notifyDataSetChanged()
        onSelectItem()
    }

    /**
     * Removes the first item equal to the one at index, and checks canAddAnswer again so that
     * direct calls keep the same limit.
     */
    fun removeAnswer(index: Int) {
        if (canAddAnswer()) {
            submitList(currentList - getItem(index))
        }
    }

    /**
     * Drops every placeholder row from the list, then resets the views of the holders currently on
     * screen.
     */
    fun resetVisibleHolders(recycler: RecyclerView) {
        submitList(filledAnswers)
        for (child in currentList.indices)
            (recycler.findViewHolderForAdapterPosition(child) as? AnswerViewHolder)?.recycle()
    }

    /**
     * Recomputed from currentList on every read, so each use gets a freshly filtered list.
     */
    val filledAnswers
        get() = currentList.filter { !it.isPlaceholder }

    fun hasPlaceholder() = currentList.any() { it.isPlaceholder }
    fun noPlaceholders() = currentList.all() { !it.isPlaceholder }
    fun noneSelected() = currentList.all { !it.isSelected }
    fun hasFewerThanTwoFilled() = filledAnswers.size < 2

    override fun onBindViewHolder(holder: BaseViewHolder<QuizParams>, position: Int) {
        holder.bind(getItem(position))
    }

}
