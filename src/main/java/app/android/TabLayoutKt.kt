/*
 * Replaces all tab-selected listeners with one that reports the selected tab's position.
 * Reselection and unselection are ignored.
 */
package app.android

import com.google.android.material.tabs.TabLayout

fun TabLayout.setOnTabSelectedListener(listener: (Int) -> Unit) {
    // Clearing also removes listeners added elsewhere.
    clearOnTabSelectedListeners()

    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            listener(tab.position)
        }
    })
}
