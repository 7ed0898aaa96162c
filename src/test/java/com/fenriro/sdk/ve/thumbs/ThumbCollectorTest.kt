/*
 * Drives ThumbCollectorThread through its handler, while Robolectric's shadow media retriever
 * provides fake frames for the clip's path. The callback keeps the latest thumb list for the
 * single uuid and the latest meta. awaitThumbs idles the main looper between checks so that
 * results posted there are delivered, and each test then asserts which thumb slots were filled.
 */
package com.fenriro.sdk.ve.thumbs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ThumbCollectorTest {

    private val context = RuntimeEnvironment.getApplication()
    private val uuid = ParcelUuid(UUID.randomUUID())
    /**
     * Replaced as a whole on each report, so it always holds the latest list, in which null marks
     * a thumb not collected yet.
     */
    private var thumbs: List<Bitmap?> = emptyList()
    private var meta: ThumbCollectorThread.ResultVideoThumbsMeta? = null
    private val callback = object : ThumbCollectorCallback {
        override fun onThumbs(thumbs: Map<ParcelUuid, List<Bitmap?>>) {
            // getValue throws if a report lacks this test's uuid.
            this@ThumbCollectorTest.thumbs = thumbs.getValue(uuid).toList()
        }

        override fun onMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
            this@ThumbCollectorTest.meta = meta
        }
    }
    private lateinit var handler: CollectorHandler

    /** A 2 s clip whose frames at 0, 0.5, 1 and 1.5 s are 80x60 bitmaps. */
    private fun start(): CollectorHandler {
        // The 16 bytes only make the file exist; its frames come from the shadow, which looks them
        // up by path.
        val video = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // Adds frames at 0, 500000, 1000000 and 1500000 µs, which is four frames.
        for (timeUs in 0L until 2_000_000L step 500_000L) {
            ShadowMediaMetadataRetriever.addFrame(
                video.path, timeUs, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)
            )
        }
        handler = ThumbCollectorThread(context, ThumbHandler(callback)).startAndGetHandler()
        handler.requestParams(
            ThumbRequestParams(
                ThumbRequestParams.ThumbsConfig(40, 30, 4.0, 4000L),
                listOf(ThumbRequestParams.ThumbVideoRequestParams(uuid, Uri.fromFile(video), 0L..2000L))
            )
        )
        return handler
    }

    private fun awaitThumbs(count: Int) {
        // Gives up after 5 s without failing; the assertions that follow then report any missing
        // thumbs.
        val end = System.currentTimeMillis() + 5000
        while (thumbs.count { it != null } < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Every test calls start first, so handler is always set by the time this runs.
     */
    @After
    fun release() {
        handler.release()
    }

    @Test
    fun collectsAllThumbsOfTheTimeline() {
        start().collectAll()
        awaitThumbs(4)

        assertEquals(4, meta!!.totalThumbsCount)
        assertEquals(4, thumbs.size)
        thumbs.forEach {
            assertNotNull(it)
            assertEquals(30, it!!.height)
        }
    }

    @Test
    fun rangeCollectsOnlyTheThumbsItCovers() {
        // 1200..1600 ms at 500 ms a thumb are thumbs 2 and 3.
        start().collectRanges(listOf(1200L..1600L))
        // Waits for two non-null thumbs; the other two slots must still be null afterwards.
        awaitThumbs(2)

        assertNull(thumbs[0])
        assertNull(thumbs[1])
        assertNotNull(thumbs[2])
        assertNotNull(thumbs[3])
    }
}
