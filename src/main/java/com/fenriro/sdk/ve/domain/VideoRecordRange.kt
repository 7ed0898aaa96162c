/*
 * Holds one media range as a Parcelable MediaFile: source duration, speed, URI, MIME type, a play
 * window, rotation, draw params and an optional image URI. Getters return the stored values.
 * Setters change the play window, rotation and image URI in place. Because these are constructor
 * properties of a data class, equals and hashCode change after those setter calls.
 */
package com.fenriro.sdk.ve.domain

import android.net.Uri
import android.os.ParcelUuid
import android.os.Parcelable

import media.MediaFile
import app.media2.ViewMode as MediaType

import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.data.VideoDrawParams

import java.util.UUID

import kotlinx.parcelize.Parcelize

/**
 * Omitting mediaId draws a fresh random UUID for each instance. Omitting drawParams reads
 * VideoDrawParams.default from Koin, so Koin must already be started.
 */
@Parcelize
data class VideoRecordRange(
    val mediaId: ParcelUuid = ParcelUuid(UUID.randomUUID()),
    private val durationMs: Long,
    private val speed: Float,
    private val sourceUri: Uri,
    private val mimeType: String = "video/mp4",
    /**
     * The time range for media playback.
     */
    private var playFromMs: Long = 0,
    private var playToMs: Long = durationMs,
    private var rotation: Rotation = Rotation.ROTATION_0,
    private val drawParams: VideoDrawParams = VideoDrawParams.default,
    private val type: MediaType,
    private var imageSourceUri: Uri? = null,
    private val pipApplied: Boolean
) : Parcelable, MediaFile {

    fun getId(): ParcelUuid = mediaId

    override fun getSourceDurationMs(): Long = durationMs

    override fun getSpeed(): Float = speed

    override fun getContentUri(): Uri = sourceUri

    override fun getMimeType(): String = mimeType

    override fun getPlayFromMs(): Long = playFromMs

    override fun getPlayToMs(): Long = playToMs

    override fun getRotation(): Rotation = rotation

    override fun getType(): MediaType = type

    override fun getSourceUri(): Uri? = imageSourceUri

    override fun setUri(uri: Uri) {
        imageSourceUri = uri
    }

    override fun isPipApplied(): Boolean = pipApplied

    /**
     * Computed from the current window, for example playFromMs 1000 and playToMs 4000 give 3000;
     * speed is not applied.
     */
    fun getPlaybackDuration(): Long = getPlayToMs() - getPlayFromMs()

    fun getDrawParams(): VideoDrawParams = drawParams

    override fun setPlayFromMs(timeMs: Long) {
        playFromMs = timeMs
    }

    override fun setPlayToMs(timeMs: Long) {
        playToMs = timeMs
    }

    override fun setRotation(rotation: Rotation) {
        this.rotation = rotation
    }
}
