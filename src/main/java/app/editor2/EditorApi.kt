/*
 * Declares, without any behaviour of its own, what the editor needs from its host. That covers
 * working directories, an output path, feature switches, storing bitmaps and buffers as Uri
 * values, a free-space check, and adding, exporting and removing record ranges. Implementers also
 * take on DualSource and CacheFileProvider, so a single object serves all of these roles for the
 * editor.
 */
package app.editor2

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelUuid
import app.media.gallery.CacheFileProvider
import app.media.gallery.DualSource
import app.timeline.TimelineEffect
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import transition.TransitionData

interface EditorApi : DualSource, CacheFileProvider  {
    val tempDirectory: File
    val cacheDirectory: File
    val filesDirectory: File
    val aspectSettings: AspectSettings?
    val outputPath: String
    val isTrimmingEnabled: Boolean
    val isExportEnabled: Boolean

    fun hasEnoughSpace(totalDurationMs: Long, speed: Float = 1.0f): Boolean
    /**
     * The return type is nullable, so callers must handle a save that yields no Uri.
     */
    fun saveBitmapWithUuid(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun createTrackMediaSource(trackData: TrackData, startOffsetMs: Long, startOffsetMsOnSource: Long, durationMs: Long, trackOffset: Long): TimelineEffect
    fun setAspectSettings(aspectSettings: AspectSettings?)
    fun applyRecordRanges(ranges: List<VideoRecordRange>, transitions: List<TransitionData>)
    fun saveBitmapWithUuidAlt(uuid: ParcelUuid, bitmap: Bitmap, overwrite: Boolean): Uri?
    fun saveBitmapToCache(bitmap: Bitmap): Uri?
    fun deleteFilesMatching(predicate: (File) -> Boolean)
    /**
     * Unlike the save methods, this returns a non-null Uri, so an implementation has to throw
     * rather than return nothing when the copy cannot be made.
     */
    fun copyUriToDirectory(uri: Uri, targetDir: File, contentResolver: ContentResolver): Uri
    /**
     * Like the bitmap savers, this may return null, and callers must check for it before using the
     * result.
     */
    fun writeBufferToUri(id: String, buffer: ByteBuffer): Uri?
    fun getHashString(hashCodeProducer: Any): String
    fun loadBitmap(uri: Uri): Bitmap
    fun loadThumbnail(uri: Uri): Bitmap
    /**
     * Declares checked exceptions for Java callers; Kotlin callers are not forced to catch
     * FileNotFoundException or NoSuchFileException.
     */
    @Throws(FileNotFoundException::class, NoSuchFileException::class)
    fun exportRecordRange(videoRange: VideoRecordRange): VideoRecordRange
    /**
     * This takes the same VideoRecordRange type that applyRecordRanges accepts and
     * exportRecordRange returns.
     */
    fun removeRecordRanges(ranges: List<VideoRecordRange>)
    fun clearCache()
}
