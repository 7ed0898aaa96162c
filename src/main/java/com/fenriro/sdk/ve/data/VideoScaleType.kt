/*
 * Parcelable scaling modes: CenterInside carries a VideoBackgroundType, while CenterCrop carries
 * no data.
 */
package com.fenriro.sdk.ve.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

sealed class VideoScaleType : Parcelable {

    @Parcelize
    data class CenterInside(val backgroundType: VideoBackgroundType) : VideoScaleType()

    @Parcelize
    object CenterCrop : VideoScaleType()
}
