/*
 * Wraps a VideoRecordRange list in one Parcelable value.
 */
package com.fenriro.sdk.ve.domain

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class VideoRangeList(val data: List<VideoRecordRange>) : Parcelable
