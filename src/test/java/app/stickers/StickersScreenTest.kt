/*
 * Drives the stickers sheet inside a test activity against a LocalStickerServer that serves files
 * from a cache folder. open registers the config, client, remote source and view model in Koin,
 * then shows StickersFragment. The tests poll the grid until items arrive, lay it out at 1080x1920
 * so rows get views, and act on it. Picks reach the host through OnStickerEffectChangeHandler and
 * are kept in picked. Each test writes its sticker files before opening the sheet, and the server
 * and Koin are closed afterwards.
 */
package app.stickers

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.editor.StickerParams
import app.editor2.EditorConfig
import app.editor2.EffectRemoteSource
import app.effects.OnStickerEffectChangeHandler
import app.giphy.EditorConfigValue
import app.giphy.GiphyClient
import app.giphy.GiphyStickerLoader
import giphy.LocalStickerServer
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class StickersScreenTest {

    /**
     * Host activity that records each sticker the sheet hands on.
     */
    class Host : FragmentActivity(), OnStickerEffectChangeHandler {
        val picked = mutableListOf<StickerParams>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so the sheet's views inflate with the app's
            // styles.
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onStickerSelected(params: StickerParams) { picked += params }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val root = File(ctx.cacheDir, "stickers").apply { mkdirs() }
    /**
     * The server's files come from root, so every file written there before open becomes a
     * sticker.
     */
    private val server = LocalStickerServer(root)

    @After
    fun tearDown() { server.close(); stopKoin() }

    // The sheet wired as the app's Koin definitions do (pictures by the app's image loader), with the client's base URL set to the local server
    private fun open(config: EditorConfig): Pair<Host, StickersFragment> {
        // Koin is started only if nothing is running yet; the modules are loaded either way.
        if (GlobalContext.getOrNull() == null) startKoin { androidContext(ctx) }
        loadKoinModules(module {
            single { config }
            // The interceptor passes each request through unchanged.
            single { GiphyClient(Interceptor { it.proceed(it.request()) }, EditorConfigValue(get())) }
            single<EffectRemoteSource> { GiphyStickerLoader(get<GiphyClient>().giphyStickerApi, get<EditorConfig>().giphyRating) }
            viewModel { StickerListViewModel(get(), 0L) }
        })
        // setup() takes the activity to the resumed state, so the sheet can be shown on its
        // fragment manager.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val sheet = StickersFragment.create()
        sheet.show(host.supportFragmentManager, "stickers")
        idle()
        return host to sheet
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(check: () -> Boolean) {
        // Polls for up to 10 s, sleeping 20 ms and advancing the main looper by 50 ms per pass; on
        // timeout it returns quietly and the next assertion fails instead.
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
    }

    /**
     * Writes a single-colour 4x4 PNG into the server folder under the given name.
     */
    private fun png(name: String, color: Int) = FileOutputStream(File(root, name)).use {
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(color) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test
    fun pickedGifIsHandedOnAsASticker() {
        // a 1x1 GIF each
        val gif = "4749463839610100010080000000FF000000002C00000000010001000002024401003B".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        File(root, "cat.gif").writeBytes(gif)
        File(root, "dog.gif").writeBytes(gif)
        val (host, sheet) = open(EditorConfig(stickersApiKey = "key", stickersApiUrl = server.apiUrl))

        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        // Sticker results load asynchronously, so the test waits for both items.
        waitFor { grid.adapter!!.itemCount == 2 }
        // Without an explicit measure and layout the grid has no child views; 1080x1920 fits both
        // items.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        assertEquals(2, grid.childCount)

        val dog = grid.findViewHolderForAdapterPosition(1)!!.itemView
        waitFor { dog.getTag(app.R.id.drawableTag) != null }
        dog.performClick()
        idle()
        // the GIF as loaded from the server, ready for the object editor's addStickerEffect
        assertEquals(listOf("dog"), host.picked.map { it.title })
        // The high-resolution URL points at the local server on the loopback address.
        assertTrue(host.picked[0].hiResUrl.startsWith("http://127.0.0.1:"))
        assertTrue(host.picked[0].width > 0 && host.picked[0].height > 0)
        // duplicate leaves the sticker's own buffer position alone; clear sets the copy to
        // position 0 and limit to capacity so the whole content is read.
        val buffer = host.picked[0].buffer.duplicate().apply { clear() }
        assertTrue(gif.contentEquals(ByteArray(buffer.remaining()).also { buffer.get(it) }))
    }

    @Test
    fun scrollingNearTheEndLoadsTheNextPage() {
        // One more sticker than a page (the client asks for 50)
        repeat(51) { png("s%02d.png".format(it), 0xFF0000FF.toInt()) }
        val (_, sheet) = open(EditorConfig(stickersApiKey = "key", stickersApiUrl = server.apiUrl))
        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        val adapter = grid.adapter as StickerAdapter
        // The first page holds 50 of the 51 files.
        waitFor { adapter.itemCount == 50 }
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)

        // Scrolling far past the end brings the last rows into view, which is what requests the
        // next page.
        grid.scrollBy(0, 100_000)
        // The next page adds exactly the 51st sticker, which is s50 since the names run from s00
        // to s50.
        waitFor { adapter.currentList.size == 51 && adapter.currentList.last() is StickerState.Success }
        assertEquals("s50", (adapter.currentList.last() as StickerState.Success).sticker.title)
    }

    @Test
    fun searchWithoutMatchShowsTheMissingKeyState() {
        png("cat.png", 0xFFFF0000.toInt())
        // No stickersApiKey is given in this config.
        val (_, sheet) = open(EditorConfig(stickersApiUrl = server.apiUrl))
        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        waitFor { grid.adapter!!.itemCount == 1 }

        // Setting the text starts a search, and "zebra" matches no file in the folder.
        sheet.requireView().findViewById<EditText>(app.R.id.editorSearchTextView).setText("zebra")
        val empty = sheet.requireView().findViewById<TextView>(app.R.id.editorStickersNoStickers)
        waitFor { empty.visibility == View.VISIBLE }
        // With no match and no API key, the empty view shows the missing-key message.
        assertEquals(ctx.getString(app.R.string.stickers_api_key_missing), empty.text.toString())
    }
}
