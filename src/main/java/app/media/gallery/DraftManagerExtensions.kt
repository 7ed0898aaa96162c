/*
 * hasCover is true exactly when the current draft's parent is not null.
 */
package app.media.gallery

fun DraftManager.hasCover() = currentDraftFlow.value.parent != null
