/*
 * Parcelable background for an interaction item: either a two-colour gradient from resource ids or
 * one solid colour.
 */
package com.fenriro.sdk.veui.ui.interaction

import android.os.Parcelable
import androidx.annotation.ColorRes
import kotlinx.parcelize.Parcelize

sealed class Background : Parcelable {

    @Parcelize
    data class Gradient(
        @ColorRes val startColorResId: Int,
        @ColorRes val endColorResId: Int
    ) : Background()

    @Parcelize
    data class Solid(val colorResId: Int) : Background()
}
