package com.fenriro.android.sdk.ve.timeline.domain

import android.os.Parcelable
import androidx.annotation.AttrRes
import androidx.annotation.StringRes

/**
 * An action of a timeline effect editor (add, edit, delete...), shown as an icon and a name.
 */
abstract class TimelineEffectEditorAction(
    @AttrRes val iconAttrResId: Int,
    @StringRes val nameResId: Int,
    val category: Int,
) : Parcelable
