/*
 * Adapts the draft manager to Cleanable, so that clean() simply delegates to its clear().
 */
package app.draft

import app.export3.Cleanable
import app.media.gallery.DraftManager

class DraftManagerCleaner(
    private val draftManager: DraftManager,
) : Cleanable {
    override fun clean() {
        draftManager.clear()
    }
}
