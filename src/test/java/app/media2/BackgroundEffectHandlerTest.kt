/*
 * Drives BackgroundEffectHandler through its create, activate and deactivate calls and compares
 * the script command strings it returns for a picked video and for an empty pick. Each test gets a
 * handler for an effect at Background under /effects, with an ImageCacheWriter whose resolution
 * helpers throw on any call.
 */
package app.media2

import android.net.Uri
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Video
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundEffectHandlerTest {

    private val context = RuntimeEnvironment.getApplication()

    // only pictures of other formats are scaled through the cache writer
    private inline fun <reified T> notUsed(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("${m.name} not used") } as T

    private val handler = BackgroundEffectHandler(
        context,
        ArEffectInfo(path = "Background", usesBgSeparation = true),
        "/effects",
        ImageCacheWriter(context, notUsed<MediaSizeResolver>(), notUsed<ResolutionProvider>(), DefaultAspectRatioProvider())
    )

    @Test
    fun pickedVideoIsSentAsTheBackgroundAndPlaysWhileActive() {
        // The file only needs to exist with some content; the command is matched by pattern
        // because the descriptor number it carries varies.
        val clip = File(context.cacheDir, "bg.mp4").apply { writeBytes(ByteArray(64)) }
        val video = MediaParams.MediaFile(Video(Uri.fromFile(clip), "bg", "camera", 1000))

        val commands = handler.doOnCreate(video)
        assertTrue(commands[0], commands[0].matches(Regex("setBgVideoByFd\\(\\d+\\)")))
        assertEquals("rotateBg(0)", commands[1])
        assertEquals(listOf("playVideo()"), handler.doOnActivate(video))
        assertEquals(listOf("pauseVideo()"), handler.doOnDeactivate(video))
        handler.release()
    }

    @Test
    fun withoutAPictureTheDefaultTextureIsUsedAndNothingPlays() {
        val empty = MediaParams.MediaFile(Empty(Uri.EMPTY))
        // The texture path joins the handler's /effects root, the effect's Background path and
        // images/default_tex.png.
        assertEquals(
            listOf("setBgTexture(\"/effects/Background/images/default_tex.png\")", "rotateBg(0)"),
            handler.doOnCreate(empty)
        )
        assertEquals(emptyList<String>(), handler.doOnActivate(empty))
    }
}
