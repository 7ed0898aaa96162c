/*
 * Always supplies an empty effect order list.
 */
package app.progress

import app.media.gallery.EffectOrderProvider

class EmptyListProvider : EffectOrderProvider {
    override fun provide(): List<String> {
        return emptyList()
    }
}
