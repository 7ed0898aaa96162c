/*
 * Returns the identifiers listed in the effect registry as the gallery list.
 */
package app.progress

import app.media.gallery.ListProvider
import video.effect.EffectRegistry

class DefaultListProvider : ListProvider {
    override fun provide(): List<String> {
        return EffectRegistry.resourceIdentifiers
    }
}
