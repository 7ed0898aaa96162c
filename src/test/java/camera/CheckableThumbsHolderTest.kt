/*
 * Tests background-thumbnail selection. An empty "no background" thumb leads the list, toggling
 * the checked picture falls back to it, and so does a selection that has left the gallery. The
 * provider reads the mutable pictures list on every access, so a test can remove items between
 * prepareResources calls. Dispatchers.Unconfined starts the holder's coroutine work on the calling
 * thread.
 */
package camera

import android.net.Uri
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import gallery.GalleryProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckableThumbsHolderTest {

    private val pictures = mutableListOf<SimpleGalleryResource>(
        Picture(Uri.parse("file:///sdcard/DCIM/a.jpg"), "a", "DCIM"),
        Picture(Uri.parse("file:///sdcard/DCIM/b.jpg"), "b", "DCIM"),
    )
    private val holder = CheckableThumbsHolder(
        RuntimeEnvironment.getApplication(),
        object : GalleryProvider {
            // Copies on each read, so later removals do not alter a list already handed out.
            override val resources get() = pictures.toList()
            // first throws NoSuchElementException once the uri is gone from the list.
            override fun findResource(uri: Uri) = pictures.first { it.sourceUri == uri }
        },
        android.R.drawable.ic_menu_gallery,
        Dispatchers.Unconfined
    )

    /**
     * The empty thumb has no display name, so it shows up as null.
     */
    private fun checked() = holder.thumbsLiveData.value!!.filter { it.checked }.map { it.resource.displayName }

    @Test
    fun pickingTheCheckedBackgroundAgainFallsBackToNoBackground() = runBlocking {
        holder.prepareResources()
        assertEquals(listOf(null), checked()) // the empty thumb leads and is checked

        holder.toggleSelection(pictures[1])
        assertEquals(listOf("b"), checked())
        holder.toggleSelection(pictures[1])
        assertEquals(listOf(null), checked())
    }

    @Test
    fun aSelectionGoneFromTheGalleryFallsBackToNoBackground() = runBlocking {
        holder.prepareResources()
        holder.toggleSelection(pictures[0])
        pictures.removeAt(0)

        holder.prepareResources()
        assertEquals(listOf(null), checked())
        // The two thumbs are the empty one and the remaining picture "b".
        assertEquals(2, holder.thumbsLiveData.value!!.size)
    }
}
