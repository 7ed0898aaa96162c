/*
 * Describes an effect by title and type id, with an optional path, Uris, transition provider and
 * colours; only isDownloading is mutable.
 */
package com.fenriro.sdk.core.effects

import android.net.Uri

data class Effect(
    val title: String,
    val typeId: Int,
    val path: String = "",
    val effectUri: Uri = Uri.EMPTY,
    val previewUri: Uri? = null,
    val provider: TransitionProvider<*>? = null,
    val colorRes: Int? = null,
    val colorInt: Int? = null,
    var isDownloading: Boolean = false,
)
