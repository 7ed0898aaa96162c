/*
 * Shows sticker states in a RecyclerView: Success states become square image cells and Loading
 * states become placeholder cells. getItemViewType picks the cell type, onCreateViewHolder builds
 * it, and onBindViewHolder passes Success states to the image holder. Each image holder stores its
 * loaded GIF and sticker as view tags, and the shared click listener reads them back to build the
 * StickerParams sent to the callback.
 */
package app.stickers

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import app.editor.Sticker
import app.editor.StickerParams
import app.extensions.layoutInflater
import app.media2.ImageLoader
import app.resources.DrawableRes
import app.resources.EditorIds
import app.resources.LayoutIds
import app.ui.BaseViewHolder
import com.bumptech.glide.load.resource.gif.GifDrawable

/**
 * Success states are shown as sticker images and Loading states as placeholders. Clicks report the
 * sticker loaded on the clicked view.
 */
class StickerAdapter(
	private val imageLoader: ImageLoader,
	private val onStickerClickCallback: (StickerParams?) -> Unit
) : ListAdapter<StickerState, BaseViewHolder<*>>(stickerDiffCallback) {

	companion object {
		private const val VIEW_TYPE_STICKER = 1
		private const val VIEW_TYPE_PLACEHOLDER = 3
	}

	/**
	 * Width and height in pixels of each new sticker cell. It is read only in onCreateViewHolder,
	 * so it must be set before cells are created, and cells that already exist keep their old
	 * size.
	 */
	var itemSize: Int = 0

	// The clicked view carries its GIF and its sticker in tags set once the image is loaded
	private val clickListener = View.OnClickListener { view ->
		val gif = view.getTag(EditorIds.drawableTag) as? GifDrawable
		val sticker = view.getTag(EditorIds.stickerTag) as? Sticker
		// A click before the load finishes, or on a drawable that is not a GifDrawable, finds a
		// missing tag and reports null.
		onStickerClickCallback(if (gif == null || sticker == null) null
			else StickerParams(gif.intrinsicWidth, gif.intrinsicHeight, gif.buffer, sticker.title, sticker.originalUrl))
	}

	override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
		// Placeholders have nothing to bind
		if (holder is StickerImageViewHolder) {
			// The cast holds because getItemViewType maps only Success states to the image holder.
			val sticker = currentList[position] as StickerState.Success
			holder.bind(sticker)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
		return when (viewType) {
			VIEW_TYPE_STICKER -> {
				val imageView = parent.context.layoutInflater
					.inflate(LayoutIds.stickerImage, parent, false)
				imageView.layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
				StickerImageViewHolder(imageView as ImageView)
			}
			VIEW_TYPE_PLACEHOLDER -> {
				val placeholderView = parent.context.layoutInflater
					.inflate(LayoutIds.stickerPlaceholder, parent, false)
				StickerPlaceholderViewHolder(placeholderView)
			}
			else -> {
				throw IllegalArgumentException("Unknown view type of sticker view holder")
			}
		}
	}

	override fun getItemViewType(position: Int) = when (currentList[position]) {
		is StickerState.Success  -> VIEW_TYPE_STICKER

		is StickerState.Loading -> VIEW_TYPE_PLACEHOLDER
	}

	inner class StickerImageViewHolder(itemView: View) : BaseViewHolder<StickerState.Success>(itemView) {

		override fun bind(data: StickerState.Success) = with(itemView as ImageView) {
			// Reset sticker tags
			setTag(EditorIds.drawableTag, null)
			setTag(EditorIds.stickerTag, null)

			setImageResource(DrawableRes.placeholder)
			imageLoader.loadDrawable(this, Uri.parse(data.sticker.url)) {
				// Remember the loaded drawable and its sticker on the view
				setTag(EditorIds.drawableTag, it)
				setTag(EditorIds.stickerTag, data.sticker)
			}
			setOnClickListener(clickListener)
		}
	}

	class StickerPlaceholderViewHolder(itemView: View) : BaseViewHolder<Nothing>(itemView) {

		override fun bind(data: Nothing) {
		}
	}
}
