/*
 * Defines a closed set of four parcelable timeline editor actions, each fixing an icon attribute,
 * a name string and a category for the TimelineEffectEditorAction base. AddText and AddSticker use
 * category 1, and Edit and Delete use category 2.
 */
package com.fenriro.android.sdk.ve.timeline.`object`.data

import androidx.annotation.AttrRes
import androidx.annotation.StringRes

import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction

import kotlinx.parcelize.Parcelize

import timeline.IconRes
import timeline.NameRes

sealed class FenneNorTimelineEditorAction(
    @AttrRes iconAttrResId: Int,
    @StringRes nameResId: Int,
    category: Int,
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    /**
     * These classes have no constructor properties, so each instance parcels with no fields.
     */
    @Parcelize
    class AddText : FenneNorTimelineEditorAction(
        iconAttrResId = IconRes.addTextIcon,
        nameResId = NameRes.addTextName,
        category = 1
    )

    @Parcelize
    class AddSticker : FenneNorTimelineEditorAction(
        iconAttrResId = IconRes.addStickerIcon,
        nameResId = NameRes.addStickerName,
        category = 1
    )

    @Parcelize
    class Edit : FenneNorTimelineEditorAction(
        iconAttrResId = IconRes.editIcon,
        nameResId = NameRes.editName,
        category = 2
    )

    @Parcelize
    class Delete : FenneNorTimelineEditorAction(
        iconAttrResId = IconRes.deleteIcon,
        nameResId = NameRes.deleteName,
        category = 2
    )
}
