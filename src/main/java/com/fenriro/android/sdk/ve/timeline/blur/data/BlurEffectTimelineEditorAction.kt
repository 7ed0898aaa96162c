/*
 * Declares the blur timeline editor's three actions, each a parcelable subclass that fixes the
 * icon attribute, name string and category passed up to TimelineEffectEditorAction.
 */
package com.fenriro.android.sdk.ve.timeline.blur.data

import androidx.annotation.AttrRes
import androidx.annotation.StringRes

import app.R
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction

import kotlinx.parcelize.Parcelize

/**
 * The blur editor's actions. Category 1 holds the add actions and category 2 the action on the
 * selected blur.
 */
sealed class BlurEffectTimelineEditorAction(
    @AttrRes iconAttrResId: Int,
    @StringRes nameResId: Int,
    category: Int,
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    /**
     * Each action is a class, not an object, and equals is not overridden, so two AddCircle
     * instances are not equal; compare actions by type.
     */
    @Parcelize
    class AddCircle : BlurEffectTimelineEditorAction(
        iconAttrResId = R.attr.addBlurCircleIcon,
        nameResId = R.string.addBlurCircleName,
        category = 1
    )

    @Parcelize
    class AddSquare : BlurEffectTimelineEditorAction(
        iconAttrResId = R.attr.addBlurSquareIcon,
        nameResId = R.string.addBlurSquareName,
        category = 1
    )

    /**
     * Uses the same icon attribute and name string as the music editor's Delete.
     */
    @Parcelize
    class Delete : BlurEffectTimelineEditorAction(
        iconAttrResId = R.attr.deleteIcon,
        nameResId = R.string.deleteName,
        category = 2
    )
}
