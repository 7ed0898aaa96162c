package app.stickers

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.editor.Sticker
import app.editor2.EditorConfig
import app.editor2.EffectRemoteSource
import app.effects.OnStickerEffectChangeHandler
import app.giphy.EditorConfigValue
import app.giphy.GiphyClient
import app.giphy.GiphyStickerLoader
import app.media2.ImageLoader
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
import java.lang.reflect.Proxy
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StickersScreenTest {

    class Host : FragmentActivity(), OnStickerEffectChangeHandler {
        val picked = mutableListOf<Sticker>()
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onStickerSelected(sticker: Sticker) { picked += sticker }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val root = File(ctx.cacheDir, "stickers").apply { mkdirs() }
    private val server = LocalStickerServer(root)

    @After
    fun tearDown() { server.close(); stopKoin() }

    // The sheet wired as the app's Koin definitions do, with the client's base URL set to the local server
    private fun open(config: EditorConfig): Pair<Host, StickersFragment> {
        // Pictures load from the sticker URLs the server hands out
        val imageLoader = Proxy.newProxyInstance(ImageLoader::class.java.classLoader, arrayOf(ImageLoader::class.java)) { _, m, a ->
            if (m.name == "loadDrawable") {
                val bitmap = URL(a!![1].toString()).openStream().use(BitmapFactory::decodeStream)
                @Suppress("UNCHECKED_CAST") (a[2] as (Any) -> Unit)(BitmapDrawable(ctx.resources, bitmap))
            }
            null
        } as ImageLoader
        if (GlobalContext.getOrNull() == null) startKoin { androidContext(ctx) }
        loadKoinModules(module {
            single { config }
            single { GiphyClient(Interceptor { it.proceed(it.request()) }, EditorConfigValue(get())) }
            single<EffectRemoteSource> { GiphyStickerLoader(get<GiphyClient>().giphyStickerApi, get<EditorConfig>().giphyRating) }
            factory { imageLoader }
            viewModel { StickerListViewModel(get(), 0L) }
        })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val sheet = StickersFragment.create()
        sheet.show(host.supportFragmentManager, "stickers")
        idle()
        return host to sheet
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }
    }

    private fun png(name: String, color: Int) = FileOutputStream(File(root, name)).use {
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(color) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test
    fun trendingStickerIsPicked() {
        png("cat.png", 0xFFFF0000.toInt())
        png("dog.png", 0xFF00FF00.toInt())
        val (host, sheet) = open(EditorConfig(stickersApiKey = "key", stickersApiUrl = server.apiUrl))

        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        waitFor { grid.adapter!!.itemCount == 2 }
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        assertEquals(2, grid.childCount)

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(listOf("dog"), host.picked.map { it.title })
        assertTrue(host.picked[0].originalUrl.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun scrollingNearTheEndLoadsTheNextPage() {
        // One more sticker than a page (the client asks for 50)
        repeat(51) { png("s%02d.png".format(it), 0xFF0000FF.toInt()) }
        val (_, sheet) = open(EditorConfig(stickersApiKey = "key", stickersApiUrl = server.apiUrl))
        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        val adapter = grid.adapter as StickerAdapter
        waitFor { adapter.itemCount == 50 }
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)

        grid.scrollBy(0, 100_000)
        waitFor { adapter.currentList.size == 51 && adapter.currentList.last() is StickerState.Success }
        assertEquals("s50", (adapter.currentList.last() as StickerState.Success).sticker.title)
    }

    @Test
    fun searchWithoutMatchShowsTheMissingKeyState() {
        png("cat.png", 0xFFFF0000.toInt())
        val (_, sheet) = open(EditorConfig(stickersApiUrl = server.apiUrl))
        val grid = sheet.requireView().findViewById<RecyclerView>(app.R.id.editorStickersRecyclerView)
        waitFor { grid.adapter!!.itemCount == 1 }

        sheet.requireView().findViewById<EditText>(app.R.id.editorSearchTextView).setText("zebra")
        val empty = sheet.requireView().findViewById<TextView>(app.R.id.editorStickersNoStickers)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals(ctx.getString(app.R.string.stickers_api_key_missing), empty.text.toString())
    }
}
