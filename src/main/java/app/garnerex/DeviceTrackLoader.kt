/*
 * Builds a list of local audio tracks from two sources, the audio files under the current draft's
 * directory and the music rows in the device MediaStore, and serves it from a cache. loadTracks
 * re-reads both sources only while needsReload is set. It merges them with draft tracks first,
 * dropping later entries with an equal uri, and returns the cached tracks whose title contains the
 * filter. observeNewData registers a content observer and a file observer that set needsReload
 * again, and clear unregisters them.
 */
package app.garnerex

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.FileObserver
import android.provider.MediaStore
import android.util.Log
import androidx.core.net.toUri
import app.android.containsText
import app.belnoro.DurationTrackData
import app.belnoro.TrackCategoryRepository
import app.media.MediaDurationReader
import app.media.gallery.DraftManager
import app.media.gallery.EffectFilter
import app.media.gallery.FileObserverFactory
import app.media.gallery.SortOrder
import app.render.MediaType2
import com.fenriro.sdk.garnerex.domain.TrackCategory
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * {@link TrackCategoryRepository} for loading device local tracks.
 */
internal class DeviceTrackLoader(
    private val context: Context,
    private val draftManager: DraftManager,
    private val audioDurationExtractor: MediaDurationReader
) : TrackCategoryRepository {
    /**
     * readTrack looks up each of these columns by name, so every column it reads must be listed
     * here.
     */
    private val projection = arrayOf(
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.ARTIST
    )

    private var deviceTracks: List<DurationTrackData> = emptyList()
    private var audioDirTracks: List<DurationTrackData> = emptyList()
    private var mergedTracks: List<DurationTrackData> = emptyList()
    /**
     * The observer callbacks write this flag from other threads and loadTracks reads it. It starts
     * true, so the first loadTracks call loads.
     */
    @Volatile
    private var needsReload = true

    private var contentObserver: ContentObserver? = null
    private var fileObserver: FileObserver? = null

    override fun isLoading(): Boolean = false
    /**
     * Undoes observeNewData. Calling it when nothing is registered does nothing.
     */
    override fun clear() {
        contentObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        contentObserver = null
        fileObserver?.stopWatching()
        fileObserver = null
    }

    override fun observeNewData(onNewDataAvailable: () -> Boolean) {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                // A reload is flagged only when the callback returns true. The tracks themselves
                // are re-read lazily by the next loadTracks.
                if(onNewDataAvailable()) needsReload = true
            }
            override fun deliverSelfNotifications() = true
        }
        // Descendants are included, so a change to a single track uri under the external audio uri
        // also triggers onChange.
        context.contentResolver.registerContentObserver(
            audioContentUri,
            true,
            observer
        )
        val fileObs = FileObserverFactory.createObserver(
            draftManager.getCurrentDraft().dir,
            FileObserver.CLOSE_WRITE or FileObserver.DELETE
        ) { _, _ ->
            if (onNewDataAvailable()) {
                needsReload = true
            }
        }
        fileObs.startWatching()
        contentObserver = observer
        fileObserver = fileObs
    }

    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOrder: SortOrder?,
        filter: String,
    ): Result<List<TrackCategory>> = throw UnsupportedOperationException("${DeviceTrackLoader::class.java.name} has no categories")

    override suspend fun loadTracks(
        category: TrackCategory?,
        type: EffectFilter,
        sortOrder: SortOrder?,
        filter: String,
        offset: Int,
        limit: Int
    ): Result<List<DurationTrackData>> =
      try {
          // The flag is cleared before loading, so a change reported during the load sets it again
          // and is picked up by the next call. sortOrder takes effect only on a reload.
          if (needsReload) {
              needsReload = false
              audioDirTracks = loadTracksFromAudioDir()
              deviceTracks = loadTracksFromDevice(sortOrder ?: SortOrder.NONE)
              // Tracks from the audio dir come first, so they win over a device track with the same uri
              mergedTracks = (audioDirTracks + deviceTracks).distinctBy { it.uri }
          }
          // The whole cached list is filtered on every call, whether or not it reloaded. The
          // result does not depend on offset, limit, type or category.
          Result.Success(
              mergedTracks.filter { it.title.containsText(filter) }
          )
      } catch (e: CancellationException) {
          // The flag is reset so the interrupted load is repeated, and the exception is rethrown
          // so that cancellation still propagates.
          needsReload = true
          throw e
      } catch (e: Throwable) {
          // Any other failure becomes an UnknownError result, and the next call retries the load.
          needsReload = true
          Log.w(TAG, e)
          Result.Failure(ApiException.UnknownError())
      }

    private fun buildSortOrder(sortOrder: SortOrder): String? {
        // A non-NONE order yields the DATE_ADDED column followed by the order's string form. NONE
        // yields null, so the provider's default order applies.
        return if (sortOrder != SortOrder.NONE) {
            "${MediaStore.Audio.Media.DATE_ADDED} $sortOrder"
        } else null
    }

    private suspend fun loadTracksFromAudioDir(): List<DurationTrackData> =
        withContext(Dispatchers.IO) {
            // walk() descends recursively and also yields directories. The media-type check on the
            // name drops those along with non-audio files.
            draftManager.getCurrentDraft().dir.walk()
                .filter {
                    MediaType2.fromFileName(it.name) == MediaType2.AUDIO
                }
                .mapNotNull { file ->
                    try {
                        val title = file.nameWithoutExtension
                        val uri = file.toUri()
                        // If the duration can't be read, the file is logged and left out rather
                        // than failing the whole load.
                        val duration = audioDurationExtractor.getDurationMsFromPath(
                            file.path
                        )

                        DurationTrackData.createLocal(
                            title = title,
                            uri = uri,
                            durationMs = duration
                        )
                    } catch (e: IllegalArgumentException) {
                        Log.w(TAG, "DurationExtractor exception: ${e.message}")
                        null
                    } catch(e: IOException) {
                        Log.w(TAG, "DurationExtractor exception: ${e.message}")
                        null
                    }
                }
                .toList()
        }

    private suspend fun loadTracksFromDevice(sortOrder: SortOrder): List<DurationTrackData> = withContext(Dispatchers.IO) {
        // A null cursor yields an empty list.
        val cursor = context.contentResolver.query(
            audioContentUri,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            buildSortOrder(sortOrder)
        ) ?: return@withContext emptyList<DurationTrackData>()
        val tracks = cursor.use {
            // The sequence yields the same cursor once per row, and readTrack reads each row as it
            // comes. toList runs inside use, so every row is read before the cursor closes.
            generateSequence {
                if (cursor.moveToNext()) cursor else null
            }.mapNotNull(::readTrack).toList()
        }
        tracks
    }

    private fun readTrack(cursor: Cursor): DurationTrackData {
        val path =
            "file://${cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))}"
        val title =
            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
        val artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
        val artists =
            if (cursor.isNull(artistIndex)) null else cursor.getString(artistIndex)
        val uri = Uri.parse(path)
        val duration = cursor.getLong(
            cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        )

        return DurationTrackData.createLocal(title, uri, duration, artists)
    }

    private companion object {
        private const val TAG = "DeviceTrackLoader"
        private val audioContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }
}
