/*
 * Parcelable choices for the background type: a blur carrying a percent, or plain black.
 */
package com.fenriro.sdk.ve.data

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

sealed class VideoBackgroundType : Parcelable {

    @Parcelize
    data class Blur(val percent: Float) : VideoBackgroundType()

    @Parcelize
    object Black : VideoBackgroundType()
}
