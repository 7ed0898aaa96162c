package app.savedstate

import android.view.View

/**
 * Set the [SavedStateOwner] responsible for saving the state for this view tree.
 *
 * @param owner the [SavedStateOwner] to associate with this view tree.
 */
fun View.setViewTreeSavedStateRegistryOwner(owner: SavedStateOwner?) {
    // Stored under a view tag key; passing null removes the association.
    setTag(ViewTreeTags.savedStateOwner, owner)
}
