package com.fenriro.sdk.veui.domain

import android.net.Uri
import android.os.ParcelUuid
import androidx.annotation.Keep
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams

/**
 * An object effect (text, sticker or blur) in the form stored in the session file. Bitmaps are
 * kept as files and referenced by uri.
 */
sealed class SerializableFenneNorParams : SerializableEffectParams {
    abstract val uuid: ParcelUuid
    abstract val coordinatesParams: FenneNorCoordinatesParams
    abstract override val startOnTimelineMs: Long
    abstract override val effectDurationMs: Long
    abstract val timelineIndex: Int
    abstract val creationTimestampMs: Long

    /**
     * Text effect; uri points to the rendered text bitmap.
     */
    @Keep
    data class Text(
        override val uuid: ParcelUuid,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val uri: Uri,
        val appearanceParams: TextOnVideoAppearanceParams
    ) : SerializableFenneNorParams()

    /**
     * Sticker effect; hiResUrl is where the high resolution version is fetched from.
     */
    @Keep
    data class Sticker(
        override val uuid: ParcelUuid,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val uri: Uri,
        val title: String,
        val hiRes: Boolean,
        val hiResUrl: String
    ) : SerializableFenneNorParams()

    /**
     * Blur effect; shape holds the shape type name and maskUri the saved mask bitmap.
     */
    @Keep
    data class Blur(
        override val uuid: ParcelUuid,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val creationTimestampMs: Long,
        val title: String,
        val titleIndex: Int,
        val shape: String,
        val maskUri: Uri,
        val squareSize: Int
    ) : SerializableFenneNorParams()
}
