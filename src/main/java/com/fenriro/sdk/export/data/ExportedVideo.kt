package com.fenriro.sdk.export.data

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One exported video file. extraAudioUri and gifUri are Uri.EMPTY when there is none.
 */
@Parcelize
data class ExportedVideo(
    val uri: Uri,
    val width: Int,
    val height: Int,
    val extraAudioUri: Uri,
    val gifUri: Uri,
    val durationMs: Long
) : Parcelable
