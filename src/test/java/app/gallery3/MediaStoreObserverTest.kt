/*
 * Checks the MediaStore-backed gallery sources against TestMediaStore. A registered
 * MediaStoreObserver refreshes MediaStoreSource's list and latest uri only after a change notice.
 * GalleryRepository reports a missing id as Empty, and listing images then videos gives each kind
 * from its own collection. Each test installs a fresh store, so rows do not carry over between
 * tests.
 */
package app.gallery3

import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import app.gallery.ImageGalleryResource
import app.gallery4.MediaStoreObserver
import app.media.gallery.GalleryRepository
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.MediaType
import gallery2.MediaStoreSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaStoreObserverTest {

    @Test
    fun aMediaStoreChangeRefreshesTheCachedListAndTheLatestItem() {
        val app = RuntimeEnvironment.getApplication()
        val store = TestMediaStore.install()
        val dir = File(app.filesDir, "pics")
        store.addPicture(dir, "a.png", "Camera", dateAdded = 100)
        val source = MediaStoreSource(app, 1000L)
        val observer = MediaStoreObserver(app, source)
        observer.register()
        // This first listing fills the cache that the next steps check.
        assertEquals(1, source.listMedia(listOf(MediaType.Image)).size)

        // addPicture writes to the table directly and sends no change notice.
        val b = store.addPicture(dir, "b.png", "Camera", dateAdded = 200)
        // Without a change notice the cached list stays as it was.
        assertEquals(1, source.listMedia(listOf(MediaType.Image)).size)
        app.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)
        // The observer's callback is posted to the main looper, which must be idled before the new
        // listing is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, source.listMedia(listOf(MediaType.Image)).size)
        // The latest item comes as a Files-collection uri, while addPicture returns an Images uri.
        // The expected value is therefore rebuilt from b's id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ContentUris.parseId(b)), source.getLatestUri())
        observer.unregister()
    }

    @Test
    fun anItemDeletedFromTheMediaStoreIsFoundAsEmpty() {
        TestMediaStore.install()
        val repository = GalleryRepository(RuntimeEnvironment.getApplication(), 1000L)

        // The store is empty, so id 42 matches no row.
        assertTrue(repository.findResource(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42)) is Empty)
    }

    @Test
    fun listingVideosAfterImagesGivesTheVideos() {
        val app = RuntimeEnvironment.getApplication()
        val store = TestMediaStore.install()
        store.addPicture(File(app.filesDir, "pics"), "a.png", "Camera", dateAdded = 100)
        // A 3 s mp4 as the device's store lists it, its size known.
        val video = app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put("_data", File(app.filesDir, "v.mp4").path); put("bucket_display_name", "Camera"); put("date_added", 200)
            put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO); put("mime_type", "video/mp4")
            put("duration", 3000); put("width", 640); put("height", 360)
        })!!
        // Created after both rows exist, so its listings see the image and the video.
        val source = MediaStoreSource(app, 1000L)

        assertTrue(source.listMedia(listOf(MediaType.Image)).single() is ImageGalleryResource)
        // insert returns a Files uri. The source is expected to give the video under the Video
        // collection with the same id.
        val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(video))
        assertEquals(videoUri, source.listMedia(listOf(MediaType.Video)).single().contentUri)
    }
}
