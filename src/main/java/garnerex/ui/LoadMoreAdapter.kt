/*
 * Shows a single load-more row in a RecyclerView, or no row at all, depending on a LoadMoreState.
 * setLoadState compares the old and new visibility to pick an insert, remove or change
 * notification for position 0, and getItemCount reports 1 only for Ready or Loading. The view
 * holder switches between the button and a progress bar, and routes button clicks through a
 * throttled listener to the onLoadMore callback.
 */
package garnerex.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import garnerex.R

/**
 * Next page load button adapter.
 */
internal class LoadMoreAdapter(
    private val onLoadMore: () -> Unit,
) : RecyclerView.Adapter<LoadMoreAdapter.LoadMoreViewHolder>() {

    /**
     * Starts Idle, so a new adapter has zero items until setLoadState is called.
     */
    private var loadState: LoadMoreState = LoadMoreState.Idle

    override fun onBindViewHolder(holder: LoadMoreViewHolder, position: Int) {
        holder.bind(loadState)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoadMoreViewHolder {
        val view = parent.context.layoutInflater.inflate(R.layout.item_load_more, parent, false)
        return LoadMoreViewHolder(view, onLoadMore)
    }

    fun setLoadState(loadState: LoadMoreState) {
        // An equal state skips notification entirely; the states are singleton objects, so
        // repeating a call changes nothing.
        if (loadState != this.loadState) {
            val wasLoadMore = isLoadMoreVisible(this.loadState)
            val isLoadMore = isLoadMoreVisible(loadState)
            // Example: Ready to Idle removes the row, Idle to Loading inserts it, and Ready to
            // Loading rebinds it in place.
            if (wasLoadMore && !isLoadMore) {
                notifyItemRemoved(0)
            } else if (isLoadMore && !wasLoadMore) {
                notifyItemInserted(0)
            } else if (wasLoadMore && isLoadMore) {
                notifyItemChanged(0)
            }
            this.loadState = loadState
        }
    }

    override fun getItemCount(): Int {
        return if (isLoadMoreVisible(loadState)) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.item_load_more
    }

    private fun isLoadMoreVisible(loadState: LoadMoreState): Boolean {
        return loadState is LoadMoreState.Ready || loadState is LoadMoreState.Loading
    }

    class LoadMoreViewHolder(
        val containerView: View,
        onLoadMore: () -> Unit,
    ) : RecyclerView.ViewHolder(containerView) {

        private val loadMore: View = containerView.findViewById(R.id.loadMore)
        private val progressBar: View = containerView.findViewById(R.id.progressBar)

        /**
         * The listener is set once per holder, since the callback does not change between binds.
         */
        init {
            loadMore.setThrottledClickListener {
                onLoadMore.invoke()
            }
        }

        fun bind(item: LoadMoreState) {
            when (item) {
                LoadMoreState.Loading -> {
                    loadMore.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }
                is LoadMoreState.Ready -> {
                    loadMore.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
                LoadMoreState.Idle -> {
                    loadMore.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            }
        }

    }

}
