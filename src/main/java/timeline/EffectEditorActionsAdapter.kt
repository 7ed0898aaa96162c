/*
 * Shows a fixed list of timeline actions as rows and enables or dims each row from three flags the
 * caller sets. Every setter changes a flag and then rebinds all rows. Each bind asks isOffered
 * whether that row's action may run, and the click listener asks again at tap time before passing
 * the action to onAction.
 */
package timeline

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.ui.BaseViewHolder
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction
import resources.EditorIds
import resources.LayoutIds
import timelineui.TimelineActionItem

/**
 * The bottom bar of a timeline effect editor. Actions of category 1 add an effect and are offered
 * while the editor can add one; actions of category 2 work on the selected effect and are offered
 * while an effect is selected. A tap on an offered action reaches [onAction].
 */
class EffectEditorActionsAdapter(
    private val items: List<TimelineActionItem>,
    private val onAction: (TimelineEffectEditorAction) -> Unit
) : RecyclerView.Adapter<BaseViewHolder<TimelineActionItem>>() {

    /**
     * Both start false, so actions outside the add category stay off until the caller reports
     * effects and a selection.
     */
    private var hasEffects = false
    private var hasSelectedEffect = false
    private var actionsEnabled = true

    fun setHasEffects(value: Boolean) = update { hasEffects = value }

    fun setHasSelectedEffect(value: Boolean) = update { hasSelectedEffect = value }

    fun setActionsEnabled(value: Boolean) = update { actionsEnabled = value }

    /**
     * An item whose own enabled flag is false is never offered. Any category other than 1 needs
     * both flags: with hasEffects true and hasSelectedEffect false, a category 2 action is off.
     */
    fun isOffered(item: TimelineActionItem): Boolean = item.enabled && when (item.action.category) {
        ADD_CATEGORY -> actionsEnabled
        else -> hasEffects && hasSelectedEffect
    }

    private fun update(change: () -> Unit) {
        // The flag changes before the notify, so the rebinds read the new value.
        change()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<TimelineActionItem> =
        ActionViewHolder(parent.context.layoutInflater.inflate(LayoutIds.actionItem, parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder<TimelineActionItem>, position: Int) {
        holder.bind(items[position])
    }

    private inner class ActionViewHolder(view: View) : BaseViewHolder<TimelineActionItem>(view) {
        override fun bind(data: TimelineActionItem) {
            val offered = isOffered(data)
            itemView.isEnabled = offered
            itemView.alpha = if (offered) 1f else DISABLED_ALPHA
            val icon = TypedValue()
            // When the theme does not define the icon attribute, setImageResource is skipped and
            // the icon view keeps whatever it showed before.
            if (itemView.context.theme.resolveAttribute(data.action.iconAttrResId, icon, true)) {
                itemView.findViewById<ImageView>(EditorIds.actionIcon).setImageResource(icon.resourceId)
            }
            itemView.findViewById<TextView>(EditorIds.actionTitle).setText(data.action.nameResId)
            itemView.setOnClickListener { if (isOffered(data)) onAction(data.action) }
        }
    }

    private companion object {
        const val ADD_CATEGORY = 1
        /**
         * Alpha for rows that are not offered; offered rows use 1.
         */
        const val DISABLED_ALPHA = 0.4f
    }
}
