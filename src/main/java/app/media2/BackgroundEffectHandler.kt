/*
 * Turns a chosen background medium into effect command strings. doOnCreate opens a read descriptor
 * for a video or picture, keeps it open, and emits commands naming its fd and rotation, falling
 * back to a default texture when anything fails. Activation plays or pauses videos; release closes
 * the descriptor and deletes any converted picture copy.
 */
package app.media2

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.exifinterface.media.ExifInterface
import app.android.getExtensionForMimeType
import app.android.getMimeType
import app.android.openReadDescriptor
import app.media.MediaResource
import app.media.gallery.VideoMetadataReader
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.Video
import java.io.File

class BackgroundEffectHandler(
    private val context: Context,
    override val effectInfo: ArEffectInfo,
    private val storageEffectsDir: String,
    private val imageConverter: ImageCacheWriter
) : EffectActivation(), MediaResource {

    /**
     * Kept open because the emitted commands refer to its fd number.
     */
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Set only for a converted picture copy, which release deletes; EMPTY otherwise, so original
     * files are never deleted.
     */
    private var sourceUri: Uri = Uri.EMPTY

    override fun doOnCreate(params: MediaParams): List<String> {
        return when (params) {
            is MediaParams.MediaFile -> {
                when (params.resource) {
                    is Video -> {
                        // Videos are never copied, so sourceUri stays EMPTY and release keeps the
                        // file.
                        params.resource.sourceUri.let { sourceUri ->
                            openDescriptor(sourceUri)?.let { descriptor ->
                                listOf(
                                    "setBgVideoByFd(${descriptor.fd})",
                                    "rotateBg(${readMetadataRotation(sourceUri)})"
                                )
                            } ?: defaultCommands()
                        }
                    }

                    is Picture -> {
                        val extension = getExtensionForMimeType(
                            params.resource.sourceUri.getMimeType(context) ?: ""
                        )
                        // Extensions other than jpg, jpeg and png go through cacheScaledImage,
                        // whose EMPTY result below selects the default texture.
                        val sourceUri = if (extension !in SUPPORTED_EXTENSIONS) {
                            imageConverter.cacheScaledImage(params.resource.sourceUri)
                        } else {
                            params.resource.sourceUri
                        }

                        if (sourceUri == Uri.EMPTY) {
                            defaultCommands()
                        } else {
                            val rotation = readExifRotation(sourceUri)
                            openDescriptor(sourceUri)?.let { descriptor ->
                                // Remember a converted copy so release() can delete it
                                if (params.resource.sourceUri != sourceUri) {
                                    // Assigned after openDescriptor because its release call
                                    // resets sourceUri and deletes the named file, which would
                                    // otherwise remove this new copy.
                                    this.sourceUri = sourceUri
                                }
                                listOf(
                                    "setBgTextureByFd(${descriptor.fd})",
                                    "rotateBg($rotation)",
                                )
                            } ?: defaultCommands()
                        }
                    }

                    is Empty -> defaultCommands()
                }
            }

            else -> emptyList()
        }
    }

    /**
     * Only a video needs a command, to start playback; others give none.
     */
    override fun doOnActivate(params: MediaParams): List<String> {
        return when (params) {
            is MediaParams.MediaFile -> {
                when (params.resource) {
                    is Video -> listOf("playVideo()")
                    else -> emptyList()
                }
            }

            else -> emptyList()
        }
    }

    override fun doOnDeactivate(params: MediaParams): List<String> {
        return when (params) {
            is MediaParams.MediaFile -> {
                when (params.resource) {
                    is Video -> listOf("pauseVideo()")
                    else -> emptyList()
                }
            }

            else -> emptyList()
        }
    }

    /**
     * Repeat calls do nothing further, since both fields are reset after the first.
     */
    override fun release() {
        descriptor?.close()
        if (sourceUri != Uri.EMPTY) {
            sourceUri.path?.let { bgPath -> File(bgPath).delete() }
        }
        sourceUri = Uri.EMPTY
        descriptor = null
    }

    private fun defaultCommands(): List<String> = listOf(
        "setBgTexture(\"$storageEffectsDir/Background/images/default_tex.png\")",
        "rotateBg(0)"
    )

    /**
     * Releases the previous medium first, so even a failed open leaves nothing held and returns
     * null.
     */
    private fun openDescriptor(uri: Uri): ParcelFileDescriptor? {
        release()
        return context.openReadDescriptor(uri)?.apply { descriptor = this }
    }

    private fun readExifRotation(uri: Uri): Int {
        // An unopenable URI yields 0; use closes this separate descriptor after reading.
        return context.openReadDescriptor(uri)?.use { descriptor ->
            ExifInterface(descriptor.fileDescriptor).rotationDegrees
        } ?: 0
    }

    /**
     * Falls back to 0 when metadata cannot be opened.
     */
    private fun readMetadataRotation(uri: Uri): Int =
        VideoMetadataReader.open(context, uri)?.use { it.rotation } ?: 0


    companion object {
        private val SUPPORTED_EXTENSIONS = listOf("jpg", "jpeg", "png")
    }
}
