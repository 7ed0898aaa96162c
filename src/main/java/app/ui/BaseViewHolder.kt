/*
 * RecyclerView holder base whose subclasses fill their item view from one value of type T.
 */
package app.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    open val containerView: View
        get() = itemView

    abstract fun bind(data: T)
}
