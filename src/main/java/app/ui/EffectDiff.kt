package app.ui

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.effects.CheckableArEffect

val DIFF_CALLBACK: DiffUtil.ItemCallback<CheckableArEffect> = object : DiffUtil.ItemCallback<CheckableArEffect>() {
    // a compares whole items with equals.
    override fun a(oldItem: CheckableArEffect, newItem: CheckableArEffect): Boolean {
        return oldItem == newItem
    }

    // b matches on name and id only, so items differing in other fields still match here.
    override fun b(oldItem: CheckableArEffect, newItem: CheckableArEffect): Boolean {
        return oldItem.arEffect.name == newItem.arEffect.name && oldItem.arEffect.id == newItem.arEffect.id
    }
}
