package app.ui

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.CheckableArEffect

val DIFF_CALLBACK: DiffUtil.ItemCallback<CheckableArEffect> = object : DiffUtil.ItemCallback<CheckableArEffect>() {
    // Compares whole items with equals.
    override fun areContentsTheSame(oldItem: CheckableArEffect, newItem: CheckableArEffect): Boolean {
        return oldItem == newItem
    }

    // Matches on name and id only, so items differing in other fields still match here.
    override fun areItemsTheSame(oldItem: CheckableArEffect, newItem: CheckableArEffect): Boolean {
        return oldItem.arEffect.name == newItem.arEffect.name && oldItem.arEffect.id == newItem.arEffect.id
    }
}
