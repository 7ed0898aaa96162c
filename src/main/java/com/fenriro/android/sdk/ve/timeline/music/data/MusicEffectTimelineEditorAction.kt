/*
 * Declares the music timeline editor's six actions as parcelable subclasses that fix the icon
 * attribute, name string and category passed up to TimelineEffectEditorAction. Three are in
 * category 1 (AddTrack, AddEffect, AddVoiceRecording) and three in category 2 (Effects, Edit,
 * Delete).
 */
package com.fenriro.android.sdk.ve.timeline.music.data

import androidx.annotation.AttrRes
import androidx.annotation.StringRes

import app.R
import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction

import kotlinx.parcelize.Parcelize

/**
 * The music editor's actions. Category 1 holds the add actions and category 2 the actions on the
 * selected track.
 */
sealed class MusicEffectTimelineEditorAction(
    @AttrRes iconAttrResId: Int,
    @StringRes nameResId: Int,
    category: Int,
) : TimelineEffectEditorAction(iconAttrResId, nameResId, category) {

    /**
     * AddTrack and AddEffect both use musicIcon, so only their name strings tell them apart on
     * screen.
     */
    @Parcelize
    class AddTrack : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.musicIcon,
        nameResId = R.string.musicAddTrackName,
        category = 1
    )

    @Parcelize
    class AddEffect : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.musicIcon,
        nameResId = R.string.musicAddEffectName,
        category = 1
    )

    @Parcelize
    class AddVoiceRecording : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.recordingIcon,
        nameResId = R.string.musicAddVoiceName,
        category = 1
    )

    /**
     * Uses the applied-music icon rather than musicIcon, which keeps it visually apart from the
     * add actions.
     */
    @Parcelize
    class Effects : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.musicAppliedIcon,
        nameResId = R.string.musicEffectsName,
        category = 2
    )

    @Parcelize
    class Edit : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.editIcon,
        nameResId = R.string.musicEditName,
        category = 2
    )

    /**
     * Uses the same icon attribute and name string as the blur editor's Delete; only the enclosing
     * type tells them apart.
     */
    @Parcelize
    class Delete : MusicEffectTimelineEditorAction(
        iconAttrResId = R.attr.deleteIcon,
        nameResId = R.string.deleteName,
        category = 2
    )
}
