/*
 * Supplies ViewPager2 with one gallery page per entry of mediaTypes, in list order. Each page is a
 * GalleryFragment built with the adapter's shared mode and the selection type matching that entry.
 */
package app.gallery3

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.media2.MediaRequestMode
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.ui.GalleryArgs

class GalleryPagerAdapter(
    private val mode: MediaRequestMode,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    val mediaTypes: List<MediaType>,
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {
        return mediaTypes.count()
    }

    override fun createFragment(position: Int): Fragment {
        // The when has no else branch, so it covers every MediaType value, and a new value would
        // stop this compiling until a page is mapped for it.
        return when (mediaTypes[position]) {
            MediaType.Video -> GalleryFragment.newInstance(
                args = GalleryArgs(
                    mode = mode,
                    galleryMediaType = MediaSelectionType.VIDEO,
                )
            )
            MediaType.Image -> GalleryFragment.newInstance(
                args = GalleryArgs(
                    mode = mode,
                    galleryMediaType = MediaSelectionType.IMAGE,
                )
            )
        }
    }
}
