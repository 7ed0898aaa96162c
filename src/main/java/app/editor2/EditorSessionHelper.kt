/*
 * Serves EditorApi from one session directory, keeping trimmer, editor, camera-track, aspect and
 * entry-point state in a single session file through SessionJsonSerializer. Bitmaps and GIF
 * buffers go to BitmapFileStore, while video copies and looped audio are written into the session
 * directories. Almost every state method goes through the file getter, which creates the cache
 * directory and an empty session file on demand. clearCache and isTrimmingEnabled delete the
 * session file and write back only what they read first, so their backups decide what survives.
 * primaryControl and secondaryControl rebuild Session objects from stored sources and clear state
 * when none remain.
 */
package app.editor2

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import android.os.StatFs
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.net.toFile
import androidx.core.net.toUri
import app.android.getMimeTypeByMeta as mimeTypeFromMetadata
import app.editor.AudioLoopWriter
import app.editor.EditorParams
import app.editor.EditorScreen
import app.export4.BitmapFileStore
import app.extensions.deleteSubfiles
import app.extensions.describeFile
import app.media.MediaFileNameHelper
import app.media.RecordedVideoDetails
import app.media.RecordingParams
import app.media.gallery.DraftManager
import app.media.gallery.BaseDraftManager
import app.media.gallery.FileStoreException
import app.media.gallery.Session
import app.media.gallery.SessionType
import app.media.gallery.TrackStore
import app.media.gallery.UriHelper
import app.media.gallery.Validatable
import app.media2.AspectRatioProvider
import app.media2.CameraTrackParams
import app.media2.ImageLoader
import app.media2.MediaMetadataSource
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.timeline.TimelineEffect
import app.ui.AspectRatio2 as VideoSpeed
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import transition.TransitionData
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.min

class EditorSessionHelper(
    private val storageProviderFactory: BaseDraftManager,
    private val mediaFileNameHelper: MediaFileNameHelper,
    private val objectToFileManager: BitmapFileStore,
    private val imageLoader: ImageLoader,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val audioTrackHolder: Lazy<TrackStore>,
    private val uriHelper: UriHelper,
    private val context: Context,
    private val musicDataExtractor: MediaMetadataSource,
    private val musicPlaybackParams: Validatable,
    private val repeatedAudioMaker: AudioLoopWriter,
    private val draftManager: DraftManager,
    private val aspectRatioProvider: AspectRatioProvider
) : EditorApi {

    /**
     * Each directory getter calls sessionDirectories() again on every access; nothing is cached
     * here.
     */
    override val tempDirectory: File
        get() = storageProviderFactory.sessionDirectories().slideshowDir

    override val cacheDirectory: File
        get() = storageProviderFactory.sessionDirectories().sessionDir

    /**
     * Reads through the file getter, so even reading this can create the cache directory and the
     * session file.
     */
    override val aspectSettings: AspectSettings?
        get() = SessionJsonSerializer.getAspect(file)

    /**
     * A getter with side effects. It keeps only the camera-track state, deletes everything under
     * the cache directory and the session file, then writes the camera track back. Trimmer,
     * editor, aspect and entry-point state are lost.
     */
    override val isTrimmingEnabled: Boolean
        get() {
            // Must be read before anything is deleted. The write afterwards goes through the file
            // getter, which recreates the directory and the file.
            val containsTrackInfo = readSessionState()
            // This deletion result is what the property returns, not the result of rewriting the
            // session.
            val cleaned = cacheDirectory.deleteSubfiles()
            deleteSessionFile()
            writeSessionState(containsTrackInfo)
            return cleaned
        }

    private fun deleteSessionFile(): Boolean = file.delete()

    /**
     * Also a getter with side effects: it empties the temp (slideshow) directory and returns the
     * deletion result.
     */
    override val isExportEnabled: Boolean
        get() = tempDirectory.deleteSubfiles()

    /**
     * Backs up the camera track, aspect, entry point and trimmer, recreates the session file, and
     * restores them. Editor sources are not written back, so primaryControl finds none afterwards.
     */
    override fun clearCache() {
        val sessionBackup = readSessionState()
        val aspectBackup = aspectSettings
        val entryBackup = readEntryPoint()
        val trimState = SessionJsonSerializer.getTrimmer(file)

        deleteSessionFile()

        // Trimmer and camera track are restored only when they were present; aspect and entry
        // point are written back unconditionally, even when null or default.
        trimState?.let { SessionJsonSerializer.setTrimmer(file, it) }
        sessionBackup?.let { writeSessionState(it) }
        setAspectSettings(aspectBackup)
        writeEntryPoint(entryBackup)
    }

    override val filesDirectory: File
        get() = storageProviderFactory.sessionDirectories().cameraDir

    /**
     * The entry point round-trips as text, so EditorScreen.fromString must accept whatever
     * toString() produces in writeEntryPoint.
     */
    fun readEntryPoint(): EditorScreen =
        EditorScreen.fromString(SessionJsonSerializer.getEntryPoint(file))

    fun writeEntryPoint(entryPoint: EditorScreen) {
        SessionJsonSerializer.setEntryPoint(file, entryPoint.toString())
    }

    override fun getHashString(hashCodeProducer: Any): String =
        mediaFileNameHelper.createFileNameFromHash(hashCodeProducer)

    /**
     * A date-based name. saveVideoFile overwrites an existing file, so two saves that format to
     * the same date string replace each other.
     */
    override val outputPath: String
        get() = "${mediaFileNameHelper.formatCurrentDate()}.mp4"

    override fun loadBitmap(uri: Uri): Bitmap = imageLoader.loadBitmap(uri, true)

    /**
     * Always saves under the same fixed name. PNG is lossless, so Android ignores the quality
     * value of 100 here.
     */
    override fun saveBitmapToCache(bitmap: Bitmap): Uri? =
        objectToFileManager.saveBitmap(
            IMAGE_BITMAP_NAME, bitmap, Bitmap.CompressFormat.PNG, 100, false
        )

    /**
     * The store's last flag receives the inverse of overwrite; saveBitmapWithUuidAlt passes it the
     * same way.
     */
    override fun saveBitmapWithUuid(
        uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean
    ): Uri? =
        objectToFileManager.saveBitmap(
            uuid.toString(),
            bitmap,
            Bitmap.CompressFormat.WEBP,
            100,
            !overwrite
        )

    override fun saveBitmapWithUuidAlt(
        uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean
    ): Uri? {
        // Copies into ARGB_8888 first, so the PNG is encoded from that pixel format whatever
        // config the source bitmap uses.
        val bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return objectToFileManager.saveBitmap(
            uuid.toString(), bitmapCopy, Bitmap.CompressFormat.PNG, 100, !overwrite
        )
    }

    override fun writeBufferToUri(id: String, buffer: ByteBuffer): Uri? =
        objectToFileManager.saveGif(id, buffer)

    /**
     * Removes only the trimmer state; secondaryControl calls this when the stored trimmer has no
     * sources.
     */
    override fun reset() {
        SessionJsonSerializer.removeTrimmer(file)
    }

    /**
     * An ARGB_8888 copy keeps colour and alpha, in a mutable bitmap.
     */
    override fun loadThumbnail(uri: Uri): Bitmap =
        imageLoader.loadBitmap(uri, true).copy(Bitmap.Config.ARGB_8888, true)

    /**
     * Copies the clip into the cache directory and returns the same range with only sourceUri
     * replaced by the copy's Uri.
     */
    override fun exportRecordRange(videoRange: VideoRecordRange): VideoRecordRange {
        Log.d("EditorSessionHelper", "Save video = $videoRange")
        val savedUri = saveVideoFile(videoRange)
        logSessionStructure()
        val result = videoRange.copy(sourceUri = savedUri)
        return result
    }

    /**
     * Rebuilds a TRIMMER session from the stored trimmer sources. Each clip gets speed
     * VideoSpeed.X1.ratio, and pipApplied is carried into hasAudio.
     */
    override val secondaryControl: Session?
        get() {
            val trimState = SessionJsonSerializer.getTrimmer(file) ?: return null
            val videoRanges = trimState.sources.map {
                RecordedVideoDetails(
                    sourceUri = it.uri,
                    speed = VideoSpeed.X1.ratio,
                    durationMs = it.duration,
                    rotation = it.rotation,
                    type = it.type,
                    hasAudio = it.pipApplied,
                    playFromMs = it.from,
                    playToMs = it.to
                )
            }
            // The Session, and with it the lazy track store, is created before the emptiness
            // check. An empty source list triggers reset(), so the next call returns null early.
            return Session(SessionType.TRIMMER, videoRanges, audioTrackHolder.value.getTrack())
                .takeIf { videoRanges.isNotEmpty() }
                ?: run {
                    reset()
                    null
                }
        }

    /**
     * The same mapping for stored editor state, producing an EDITOR session.
     */
    override val primaryControl: Session?
        get() {
            val editorInfo = SessionJsonSerializer.getEditor(file) ?: return null
            val records = editorInfo.sources.map {
                RecordedVideoDetails(
                    sourceUri = it.uri,
                    speed = VideoSpeed.X1.ratio,
                    durationMs = it.duration,
                    rotation = it.rotation,
                    type = it.type,
                    hasAudio = it.pipApplied,
                    playFromMs = it.from,
                    playToMs = it.to
                )
            }
            return Session(SessionType.EDITOR, records, audioTrackHolder.value.getTrack())
                .takeIf { records.isNotEmpty() }
                ?: run {
                    // An empty editor list goes through clearCache(), which drops the editor state
                    // and keeps everything else.
                    clearCache()
                    null
                }
        }

    /**
     * Treats the bitrate as bits per second and allows only half the free space. Example:
     * 1,000,000,000 free bytes is 8e9 bits; at 10,000,000 bps that gives 800 s, halved and floored
     * to 400 s, so it returns true up to 400,000 ms.
     */
    override fun hasEnoughSpace(totalDurationMs: Long, speed: Float): Boolean {
        val stat = StatFs(cacheDirectory.path)
        val availableBits = stat.availableBytes * 8f
        val resolution = mediaResolutionProvider.getDefaultResolution()
        val size = mediaSizeResolver.resolveSize(
            resolution = resolution,
            aspectRatio = aspectRatioProvider.provide()
        )
        val reserveLoadFactor = 0.5f
        val bitrate = RecordingParams.estimateTotalBitrate(size.width, size.height, speed)
        val maxSoftDurationSec = floor(
            (availableBits / bitrate * reserveLoadFactor).toDouble()
        ).toFloat()
        val maxDurationMs = TimeUnit.MILLISECONDS.convert(
            maxSoftDurationSec.toLong(), TimeUnit.SECONDS
        )
        return totalDurationMs <= maxDurationMs
    }

    /**
     * Creates the cache directory only when the root directory holds no plain file whose name
     * occurs within SESSION_FILE_NAME. Otherwise it throws FileStoreException and no session file
     * is made.
     */
    override val file: File
        get() {
            if (!cacheDirectory.exists()) {
                val sessionDir = storageProviderFactory.sessionDirectories().rootDir
                // listFiles() returns null for an unreadable or missing root, which counts as no
                // other session.
                val existing = sessionDir.listFiles()
                val hasOtherSession = existing?.any {
                    !it.isDirectory && SESSION_FILE_NAME_CONTAINS.contains(it.name)
                } ?: false

                if (!hasOtherSession) {
                    cacheDirectory.mkdirs()
                } else {
                    throw FileStoreException(INVALID_FOLDER_EXCEPTION)
                }
            }
            // Creates an empty session file when it is missing, so callers always receive an
            // existing file.
            return File(cacheDirectory, SESSION_FILE_NAME).apply {
                if (!exists()) createNewFile()
            }
        }

    /**
     * Writes the given ranges as the editor state with an empty transition list, replacing
     * whatever editor state was stored.
     */
    override fun removeRecordRanges(videoRanges: List<VideoRecordRange>) {
        val sources = videoRanges.map {
            EditorParams.SourceParams(
                uri = it.getContentUri(),
                from = it.getPlayFromMs(),
                to = it.getPlayToMs(),
                duration = it.getSourceDurationMs(),
                rotation = it.getRotation(),
                type = it.getType(),
                pipApplied = it.isPipApplied()
            )
        }
        SessionJsonSerializer.setEditor(
            file,
            EditorParams(sources, emptyList())
        )
    }

    /**
     * Stores the ranges as the trimmer state, with each transition reduced to the simple class
     * name of its effect provider.
     */
    override fun applyRecordRanges(
        videoRanges: List<VideoRecordRange>,
        transitions: List<TransitionData>
    ) {
        val sources = videoRanges.map {
            EditorParams.SourceParams(
                uri = it.getContentUri(),
                from = it.getPlayFromMs(),
                to = it.getPlayToMs(),
                duration = it.getSourceDurationMs(),
                rotation = it.getRotation(),
                type = it.getType(),
                pipApplied = it.isPipApplied()
            )
        }
        val transitionNames = transitions.map { transition ->
            transition.effectProvider.clazz.simpleName
        }
        SessionJsonSerializer.setTrimmer(
            file,
            EditorParams(sources, transitionNames)
        )
    }

    /**
     * Both the source and the target must be file-scheme Uris, because androidx toFile() throws
     * IllegalArgumentException for any other scheme.
     */
    private fun saveVideoFile(videoRange: VideoRecordRange): Uri {
        val uri = uriHelper.toUri(cacheDirectory)
            .buildUpon()
            .appendPath(outputPath)
            .build()
        val sourceFile = videoRange.getContentUri().toFile()
        sourceFile.copyTo(uri.toFile(), overwrite = true)
        return uri
    }

    /**
     * Returns a music effect and may first write a looped WAV when the requested span outruns the
     * track.
     */
    override fun createTrackMediaSource(
        trackData: TrackData,
        startOffsetMs: Long,
        startOffsetMsOnSource: Long,
        durationMs: Long,
        trackOffset: Long
    ): TimelineEffect {
        val originalTrackDurationMs = musicDataExtractor.getDuration(trackData.localUri)
        // The % applies only to trackOffset. With durationMs 50000, trackOffset 70000 and a 30000
        // ms track: 70000 % 30000 = 10000, and (50000 + 10000) / 30000 = 2.0, so it loops. A zero
        // track duration makes the Long remainder throw ArithmeticException.
        val loopDurationFactor =
            (durationMs + trackOffset % originalTrackDurationMs).toDouble() / originalTrackDurationMs
        val preparedUri = if (musicPlaybackParams.isValid() && loopDurationFactor > 1) {
            val audioMediaType = trackData.localUri.mimeTypeFromMetadata(context)
            when {
                // With no MIME type from the metadata the original Uri is used, and no loop is
                // written.
                audioMediaType.isNullOrEmpty() -> trackData.localUri
                else -> {
                    val targetFilename = "${mediaFileNameHelper.formatCurrentDate()}.wav"
                    val targetPath = File(draftManager.sessionDirectories().rootDir, targetFilename)
                    val repeatedAudioFile = repeatedAudioMaker.loopAudio(
                        trackData.localUri.toFile(),
                        targetPath,
                        loopDurationFactor
                    )
                    // If looping yields no file, it falls back to the original track.
                    repeatedAudioFile?.toUri() ?: trackData.localUri
                }
            }
        } else {
            trackData.localUri
        }

        // A looped file is measured again; the original is used with the duration already read.
        val (mediaDuration, fileDuration) = if (preparedUri == trackData.localUri) {
            durationMs to originalTrackDurationMs
        } else {
            durationMs to musicDataExtractor.getDuration(preparedUri)
        }

        // Both duration slots get the smaller of the requested and file durations. Example: 50000
        // requested and a 60000 ms looped file give 50000.
        return EditorMusicEffect(
            ParcelUuid(trackData.id),
            preparedUri,
            min(mediaDuration, fileDuration),
            startOffsetMsOnSource,
            startOffsetMs,
            1f,
            0,
            preparedUri,
            min(mediaDuration, fileDuration),
            null,
            com.fenriro.sdk.core.effects.FadeEffect.EMPTY,
            trackData.title,
            fileDuration,
            null,
            MusicEffectType.CAMERA_TRACK,
            trackData.artist,
            trackData.localUri
        )
    }

    private fun logSessionStructure() {
        Log.d(
            "EditorSessionHelper",
            "Editor session file structure\n ${
                storageProviderFactory.sessionDirectories().rootDir.describeFile()
            }"
        )
    }

    /**
     * Names the copy from the current date plus the detected extension. If the resolver returns no
     * stream, nothing is copied but the Uri is still returned.
     */
    override fun copyUriToDirectory(
        uri: Uri,
        targetDir: File,
        contentResolver: ContentResolver
    ): Uri {
        val fileExtension = uri.getFileExtension(contentResolver)
        // Covers both the null from a content MIME lookup and the empty string from the URL-based
        // lookup.
        val suffix = if (fileExtension.isNullOrEmpty()) "" else ".$fileExtension"
        val targetFile = File(
            targetDir,
            "${mediaFileNameHelper.formatCurrentDate()}$suffix"
        )
        contentResolver.openInputStream(uri)?.use { input ->
            targetFile.outputStream().use { output -> input.copyTo(output) }
        }
        return targetFile.toUri()
    }

    /**
     * Checks only direct children of the cache directory. File.delete() fails on non-empty
     * directories, and its result is not checked.
     */
    override fun deleteFilesMatching(verify: (File) -> Boolean) {
        cacheDirectory.listFiles()?.forEach {
            if (verify(it)) it.delete()
        }
    }

    override fun setAspectSettings(settings: AspectSettings?) {
        SessionJsonSerializer.setAspect(file, settings)
    }

    /**
     * This camera-track state is what isTrimmingEnabled and clearCache carry across deleting the
     * session file.
     */
    private fun readSessionState(): CameraTrackParams? = SessionJsonSerializer.getCameraTrack(file)

    private fun writeSessionState(sessionParams: CameraTrackParams?) {
        SessionJsonSerializer.setCameraTrack(file, sessionParams)
    }

    private fun Uri.getFileExtension(contentResolver: ContentResolver): String? {
        return if (scheme == ContentResolver.SCHEME_CONTENT) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(this))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(toString())
        }
    }

    private companion object {
        const val IMAGE_BITMAP_NAME = "cover_picture_bitmap"
        const val INVALID_FOLDER_EXCEPTION = "Cannot initialize session. Folder is not created."
        const val SESSION_FILE_NAME = "session.txt"
        /**
         * Equal to SESSION_FILE_NAME, so the check in the file getter tests names against the
         * session file's own name.
         */
        const val SESSION_FILE_NAME_CONTAINS = SESSION_FILE_NAME
    }
}
