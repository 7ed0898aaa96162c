/*
 * Bundles the video range list with two flags as a Parcelable; drafts are saved by default.
 */
package com.fenriro.sdk.veui.domain

import android.os.Parcelable
import com.fenriro.sdk.ve.domain.VideoRangeList
import kotlinx.parcelize.Parcelize

@Parcelize
data class EditorArgs(
	val videoRanges: VideoRangeList,
	val saveDrafts: Boolean = true,
	val pipApplied: Boolean
) : Parcelable
