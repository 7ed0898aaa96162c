/*
 * Models the effects that can be placed on a video timeline as a sealed family: text, interaction,
 * sticker and blur effects. Each one carries its timing, timeline index, coordinates and creation
 * time through the shared base, which also implements MusicTimelineItem. Each subclass adds its
 * own payload, such as a bitmap, params, a Uri or a mask. Every subclass hands equals and hashCode
 * to the base, so two effects of the same subclass with the same uuid are equal whatever their
 * other fields hold.
 */
package com.fenriro.sdk.veui.domain.effects

import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import androidx.annotation.Keep
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import effects.music.MusicTimelineItem

sealed class FenneNor(
    /**
     * Effect id
     */
    override open val uuid: ParcelUuid,

    /**
     * Offset from the beginning of the video.
     */
    override open val startOnTimelineMs: Long,

    /**
     * How long does an effect last.
     */
    override open val effectDurationMs: Long,

    /**
     * Index to display in timeline
     */
    override open val timelineIndex: Int,

    /**
     * Position and scale parameters
     */
    open val coordinatesParams: FenneNorCoordinatesParams,

    /**
     * The system time, measured in milliseconds, when the effect was created.
     */
    open val creationTimestampMs: Long
) : MusicTimelineItem {

    /**
     * Data class for text effects
     */
    data class TextEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),
        val appearanceParams: TextOnVideoAppearanceParams,
        val bitmap: Bitmap,
    ) : FenneNor(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams, creationTimestampMs) {

        /**
         * Without this override the data class would compare every constructor property;
         * delegating gives identity by class and uuid, so an effect edited with copy() still
         * equals the original.
         */
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        /**
         * The hash follows the uuid only, so moving or resizing a text effect keeps its hash
         * stable in sets and maps.
         */
        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * Data class for interaction effects
     */
    data class InteractionEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),
        val params: InteractionParams,
        val bitmap: Bitmap
    ) : FenneNor(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams, creationTimestampMs) {

        /**
         * An InteractionEffect and a TextEffect that share a uuid are still unequal, because the
         * base checks the runtime class first.
         */
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * Data class for sticker effects
     */
    data class StickerEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long = System.currentTimeMillis(),
        val uri: Uri,
        val isHiRes: Boolean,
        val title: String,
        val hiResUrl: String,
    ) : FenneNor(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams, creationTimestampMs) {

        /**
         * Uri, title and hiResUrl play no part in equality, so a sticker swapped to the hi-res
         * source is still the same effect.
         */
        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    /**
     * Unlike the other subclasses, creationTimestampMs has no default here, so callers must supply
     * it; selected is a var but is ignored by equals and hashCode, so toggling it does not move
     * the effect within a hash set.
     */
    data class BlurEffect(
        override val uuid: ParcelUuid,
        override val startOnTimelineMs: Long,
        override val effectDurationMs: Long,
        override val timelineIndex: Int,
        override val coordinatesParams: FenneNorCoordinatesParams,
        override val creationTimestampMs: Long,
        var selected: Boolean,
        val title: String,
        val titleIndex: Int,
        val type: ShapeType,
        val maskBitmap: Bitmap,
        val squareSize: Int,
    ) : FenneNor(uuid, startOnTimelineMs, effectDurationMs, timelineIndex, coordinatesParams, creationTimestampMs) {

        @Keep
        sealed class ShapeType {

            object RectangleShape: ShapeType()

            object CircleShape: ShapeType()

            companion object {
                /**
                 * The match is exact and case-sensitive: "RectangleShape" returns true,
                 * "rectangle" returns false.
                 */
                fun isRectangle(type: String) = type == RectangleShape.toString()

                fun isCircle(type: String) = type == CircleShape.toString()
            }
            /**
             * The simple class name is used, so RectangleShape.toString() gives "RectangleShape",
             * which is exactly the string the companion helpers test for.
             */
            override fun toString(): String = javaClass.simpleName
        }

        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes keeps different subclasses unequal even when their uuids
        // match.
        if (javaClass != other?.javaClass) return false
        other as FenneNor

        if (uuid != other.uuid) return false

        return true
    }

    /**
     * Hashing the uuid alone keeps this consistent with equals, which compares nothing else once
     * the classes match.
     */
    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
