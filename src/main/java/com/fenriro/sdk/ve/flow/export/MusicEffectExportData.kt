package com.fenriro.sdk.ve.flow.export

import android.net.Uri
import android.os.Parcelable
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import kotlinx.parcelize.Parcelize

/**
 * One music track of an export as the host gets it in the export bundle: its title, kind and source.
 */
@Parcelize
data class MusicEffectExportData(
    val title: String,
    val type: MusicEffectType,
    val sourceUri: Uri,
) : Parcelable
