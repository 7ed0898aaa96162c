package app.gallery3

import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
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
        assertEquals(1, source.listMedia(listOf(MediaType.Image)).size)

        val b = store.addPicture(dir, "b.png", "Camera", dateAdded = 200)
        // Without a change notice the cached list stays as it was.
        assertEquals(1, source.listMedia(listOf(MediaType.Image)).size)
        app.contentResolver.notifyChange(MediaStore.Files.getContentUri("external"), null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, source.listMedia(listOf(MediaType.Image)).size)
        assertEquals(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ContentUris.parseId(b)), source.getLatestUri())
        observer.unregister()
    }

    @Test
    fun anItemDeletedFromTheMediaStoreIsFoundAsEmpty() {
        TestMediaStore.install()
        val repository = GalleryRepository(RuntimeEnvironment.getApplication(), 1000L)

        assertTrue(repository.findResource(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42)) is Empty)
    }
}
