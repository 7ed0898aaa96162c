package gl

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlViewportTest {

    private fun GlViewport.rect() = listOf(x, y, width, height)

    @Test
    fun centerInsideFitsTheContentAndCenterCropCoversTheView() {
        val viewport = GlViewport(720, 1280)

        // A portrait 720x1280 frame in a square 1080 view.
        GlViewport.centerInside(viewport, 1080, 1080, 720, 1280)
        assertEquals(listOf(236, 0, 608, 1080), viewport.rect())

        GlViewport.centerCrop(viewport, 1080, 1080, 720, 1280)
        assertEquals(listOf(0, -420, 1080, 1920), viewport.rect())

        // Same aspect ratio: both fill the view exactly.
        GlViewport.centerInside(viewport, 1440, 2560, 720, 1280)
        assertEquals(listOf(0, 0, 1440, 2560), viewport.rect())
    }
}
