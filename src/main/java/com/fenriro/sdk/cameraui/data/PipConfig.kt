/*
 * Parcelable bundle of a video Uri, a settings-open flag and a mutable playback volume defaulting
 * to 0.5.
 */
package com.fenriro.sdk.cameraui.data

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PipConfig(
    val video: Uri,
    val openPipSettings: Boolean = false,
    var videoPlaybackVolume: Float = 0.5f
) : Parcelable
