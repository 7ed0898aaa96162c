/*
 * Shows aspect settings as rows, each with an icon, an optional caption and a checked state drawn
 * as a border. Submitted lists are diffed with AspectDiffCallbacks. Each bind stores the setting
 * in the row's parent view tag, and a click reads that tag back and passes the setting to
 * onSettingsClicked.
 */
package app.transitions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import app.extensions.setThrottledClickListener
import app.media.gallery.CheckableData
import app.res.EditorIds
import app.res.LayoutIds
import app.ui.BaseViewHolder
import com.fenriro.sdk.core.ui.widget.BorderedImageView
import com.fenriro.sdk.veui.data.aspect.AspectSettings

class AspectSettingsAdapter(
    private val onSettingsClicked: (AspectSettings) -> Unit
) : ListAdapter<CheckableData<AspectSettings>, BaseViewHolder<CheckableData<AspectSettings>>>(
    AspectDiffCallbacks.diffCallback
) {

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<AspectSettings>>, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<CheckableData<AspectSettings>> {
        return AspectViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    LayoutIds.itemAspectSettings,
                    parent,
                    false
                )
        )
    }

    /**
     * The stable id is the item's hashCode widened to Long, so it follows whatever fields
     * CheckableData hashes, possibly including the checked flag.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).hashCode().toLong()
    }

    private inner class AspectViewHolder(view: View) :
        BaseViewHolder<CheckableData<AspectSettings>>(view) {

        /**
         * The listener is attached once per holder and reads the tag at click time, so it sees the
         * setting from the latest bind; a click before any bind finds no AspectSettings tag and is
         * ignored.
         */
        init {
            with(itemView) {
                findViewById<LinearLayout>(EditorIds.aspectSettingsParent).setThrottledClickListener {
                    val settings = it.tag as? AspectSettings ?: return@setThrottledClickListener
                    onSettingsClicked(settings)
                }
            }
        }

        override fun bind(data: CheckableData<AspectSettings>) {
            val settings = data.data
            with(itemView) {
                findViewById<BorderedImageView>(EditorIds.aspectSettingsIcon).drawBorder = data.checked
                findViewById<BorderedImageView>(EditorIds.aspectSettingsIcon).isActivated = data.checked
                findViewById<BorderedImageView>(EditorIds.aspectSettingsIcon).setImageResource(settings.iconRes)

                // A textRes of 0 means no caption: the text view is hidden and its previous text
                // is left in place rather than cleared.
                findViewById<TextView>(EditorIds.aspectSettingsDescription).apply {
                    visibility = if (settings.textRes != 0) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                settings.textRes.let {
                    if (it != 0) {
                        findViewById<TextView>(EditorIds.aspectSettingsDescription).setText(it)
                    }
                }
                // Must be set on every bind because holders are recycled; the click listener set
                // in init depends on this tag.
                findViewById<LinearLayout>(EditorIds.aspectSettingsParent).tag = settings
            }
        }
    }
}
