/*
 * Parcelable appearance of an interaction item: a Background plus hint, text and answer background
 * colour ints.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class InteractionOnVideoAppearanceParams(
    val bgType: Background,
    val hintTextColor: Int,
    val textColor: Int,
    val answerBgColor: Int
) : Parcelable
