/*
 * Checks that EffectComparator puts effects whose URI points at the device, as a file URI or a
 * bare path, before http and https ones. Within each group the input order is kept.
 */
package editor

import android.net.Uri
import com.fenriro.sdk.core.effects.Effect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectComparatorTest {

    /**
     * Every effect shares one typeId, so only the title and the URI differ between cases.
     */
    private fun effect(title: String, uri: String) =
        Effect(title = title, typeId = 1001, effectUri = Uri.parse(uri))

    @Test
    fun effectsOnTheDeviceAreListedBeforeOnesStillToDownload() {
        // Local and remote entries alternate here, so a comparator that ignored the URI would
        // leave remote1 first.
        val effects = listOf(
            effect("remote1", "https://example.org/masks/remote1.zip"),
            effect("local1", "file:///data/masks/local1"),
            effect("remote2", "http://example.org/masks/remote2.zip"),
            effect("local2", "/data/masks/local2"),
        )

        val order = effects.sortedWith(EffectComparator()).map { it.title }

        // sorting is stable, so each group keeps its own order
        assertEquals(listOf("local1", "local2", "remote1", "remote2"), order)
    }
}
