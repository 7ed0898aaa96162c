/*
 * Runs the cover-image picker end to end. ExtendedCoverImageFragment is hosted in an activity that
 * implements EditorCallbacks, and its CoverImageViewModel comes from Koin, built from dynamic
 * proxies and real PlayerPool and ConfigHolder objects. A gallery click must start an
 * ACTION_GET_CONTENT request. Returning a picked PNG must copy it into the covers folder and show
 * the delete button, and Done must pass the copy's URI to the host. The activity is then cycled
 * and the fragment removed with a player that never gets ready. The test ends once
 * pool.releaseAll(waitForActive = true) returns.
 */
package app.cover

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.editor.ThumbCollectorRegistry
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.editor2.EditorCallbacks
import app.export3.ExportTaskParams
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult
import app.media2.DebouncedClick
import app.media2.ImageLoader
import com.fenriro.sdk.core.AspectRatio
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.effects.Effects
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
import org.robolectric.shadows.ShadowSystemClock
import video2.PlayerPool
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoverPickerTest {

    /**
     * The theme is set before super.onCreate so the fragment's views inflate with it. The
     * container id is where the fragment is added, and every URI passed to onSourceSelected is
     * kept in covers.
     */
    class Host : FragmentActivity(), EditorCallbacks {
        val covers = mutableListOf<Uri>()

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }

        override fun onSourceSelected(uri: Uri) { covers += uri }
        override fun onCloseRequested() = Unit
        override fun onAction2() = Unit
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Creates a java.lang.reflect.Proxy for interface T. Every call on it is answered by the
     * lambda from the method name and arguments.
     */
    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m.name, a) } as T

    @After
    fun tearDown() = stopKoin()

    @Test(timeout = 60_000)
    fun pickedImageBecomesTheCover() {
        // The image the user picks, and where the editor keeps its copy
        val picked = File(ctx.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val copies = File(ctx.filesDir, "covers").apply { mkdirs() }
        // copyUriToDirectory copies the file at the URI's path into copies under the same name,
        // overwriting any earlier copy, and returns the copy's file URI. Every other EditorApi
        // method answers null.
        val editorApi = proxy<EditorApi> { name, args ->
            if (name == "copyUriToDirectory") {
                val source = File((args!![0] as Uri).path!!)
                Uri.fromFile(source.copyTo(File(copies, source.name), overwrite = true))
            } else null
        }
        // Only a path ending in .png counts as a valid file, and any other path is an unsupported
        // format.
        val validator = proxy<UriValidator> { _, args ->
            if ((args!![0] as Uri).path!!.endsWith(".png")) ValidationResult.VALID_FILE else ValidationResult.UNSUPPORTED_FORMAT
        }
        // isReady and isSizeSupported always answer false, and all other player calls answer null.
        val unreadyPlayer = proxy<VideoPlayer> { name, _ -> if (name == "isReady" || name == "isSizeSupported") false else null }
        // The factory hands out that same unready player for every player the pool asks for.
        val pool = PlayerPool(VideoPlayerFactory { unreadyPlayer })
        val config = ConfigHolder().apply {
            // The cover frame is 360 x 640, with aspect 9 / 16 = 0.5625.
            config = ExportTaskParams(VideoRangeList(emptyList()), Effects(), emptyList(), 1f,
                coverFrameSize = Size(360, 640), aspect = AspectRatio(9.0 / 16))
        }
        // Koin is started only when no context exists yet, so an already running one is reused.
        // stopKoin in tearDown clears it after each test.
        if (GlobalContext.getOrNull() == null) startKoin { androidContext(ctx) }
        // These definitions are loaded on top of whatever the running context already holds.
        loadKoinModules(module {
            factory<ImageLoader> { proxy<ImageLoader> { _, _ -> null } }
            viewModel {
                CoverImageViewModel(ctx, editorApi, config, validator,
                    pool, DebouncedClick(), ThumbCollectorRegistry(ctx))
            }
        })
        // Grants the storage and media permissions up front.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)

        val controller = Robolectric.buildActivity(Host::class.java).setup()
        val host = controller.get()
        val fragment = ExtendedCoverImageFragment.create()
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer, fragment).commitNow()
        val root = host.findViewById<View>(app.R.id.extendedCoverImageParentView)
        // Advances the clock 2 s before each click, which keeps the click from falling inside
        // DebouncedClick's window after the previous one. Idling the main looper runs whatever
        // work the click posted.
        fun click(id: Int) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            root.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Gallery → the picker asks for an image; the picked image is copied and shown.
        click(app.R.id.extendedCoverImageChooseGalleryButton)
        // The gallery button must have started an activity for result, which is the picker
        // request.
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers that request with RESULT_OK and the picked file's URI. The idle afterwards lets
        // the copy and the view update run.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        shadowOf(Looper.getMainLooper()).idle()
        // The copy keeps the source file's name inside copies.
        assertTrue(File(copies, "picked.png").exists())
        assertEquals(View.VISIBLE, root.findViewById<View>(app.R.id.extendedCoverImageDeleteCoverButton).visibility)

        // Done → the copied image is handed over as the cover.
        click(app.R.id.extendedCoverImageDoneButton)
        assertEquals(listOf(Uri.fromFile(File(copies, "picked.png"))), host.covers)

        // Left and come back to with a player that never gets ready, then closed: every player is handed
        // back, so the export's wait for them ends
        controller.pause().stop().start().resume()
        // Removing the fragment after a full pause, stop, start and resume cycle destroys it.
        host.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // This call returns only once active players are handed back, and the test's 60 s timeout
        // bounds that wait.
        pool.releaseAll(waitForActive = true)
    }
}
