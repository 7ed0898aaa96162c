/*
 * Tests the camera AR effect handler against a zip server serving a temporary folder and a proxied
 * camera controller that logs each call. The handler is built lazily, after setUp has zipped an
 * effect and set Koin's cloud URL property to the server, so its repository reads that server.
 * Tests call prepareData, poll the main looper until the effect list reaches a size, then check
 * the effects and the logged camera calls.
 */
package camera

import android.os.Looper
import app.camera.CameraController
import app.camera.SdkManagerProvider
import app.effects3.MelleVioRepository
import app.media2.EffectInfoHolder
import app.media2.EffectsProvider
import app.progress.EmptyListProvider
import arcloud.ArCloudServer
import com.fenriro.sdk.alvevo.data.source.local.EffectsDatabase
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.effects.CheckableArEffect
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CameraArEffectHandlerTest {

    private val cloudDir: File = Files.createTempDirectory("arcloud").toFile()
    private val server = ArCloudServer(cloudDir)
    private val calls = mutableListOf<String>()

    // the camera: records what the handler asks of it
    private val controller = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraController::class.java)) { _, m, args ->
        calls += m.name + args.orEmpty().take(1).joinToString(prefix = "(", postfix = ")")
        // Each call is logged as its name plus its first argument in parentheses, such as
        // setDataSource(<folder>); boolean methods answer true, since null cannot be returned for
        // a primitive, and the rest null.
        if (m.returnType == java.lang.Boolean.TYPE) true else null
    } as CameraController

    private fun repository() = KoinPlatform.getKoin().get<MelleVioRepository>(named("backendMelleVioRepository"))

    private val handler by lazy {
        CameraArEffectHandler(
            RuntimeEnvironment.getApplication(),
            object : SdkManagerProvider {
                override fun clear() = Unit
                override fun provide() = controller
            },
            null, null, repository(), Dispatchers.Unconfined, EmptyListProvider(), EmptyListProvider(),
            object : EffectsProvider {
                override fun isEffectAvailable(effect: ArEffect) = true
                override fun toEffectInfo(arEffectInfo: ArEffectInfo) = EffectInfoHolder(arEffectInfo)
                override fun release() = Unit
            }
        )
    }

    /**
     * Writes <name>.zip into the served folder with one entry, <name>/config.json, holding an
     * empty JSON object.
     */
    private fun zip(name: String) = ZipOutputStream(File(cloudDir, "$name.zip").outputStream()).use {
        it.putNextEntry(ZipEntry("$name/config.json"))
        it.write("{}".toByteArray())
    }

    @Before
    fun setUp() {
        zip("cat")
        // Registers disk figures for the app's effects folder: 1000 blocks in total, free and
        // available.
        ShadowStatFs.registerStats(File(RuntimeEnvironment.getApplication().filesDir, "effects"), 1000, 1000, 1000)
        KoinPlatform.getKoin().setProperty("melleVioCloudUrl", server.listUrl)
    }

    @After
    fun tearDown() {
        KoinPlatform.getKoin().get<EffectsDatabase>().close()
        server.close()
    }

    // Room hands the stored list to the handler's observer through the main looper
    private suspend fun awaitList(size: Int) {
        // Up to 250 rounds 20 ms apart, about 5 seconds; if the size is never reached it returns
        // quietly and the assertions after it fail.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (handler.effects.value?.size == size) return
            delay(20)
        }
    }

    @Test
    fun checkedMaskIsDownloadedAndPutOnTheCamera() = runBlocking {
        handler.prepareData(this)
        awaitList(2)
        val cat = handler.effects.value!!.single { it.arEffect.name == "cat" }
        // The list holds an unnamed entry first, then the served cat effect.
        assertEquals(listOf("", "cat"), handler.effects.value!!.map { it.arEffect.name })

        handler.onEffectChecked(cat)
        // coroutineScope returns only once the download and anything it launches in this scope
        // have finished.
        coroutineScope { handler.downloadEffect(cat, this) }

        val applied = calls.single { it.startsWith("setDataSource") }
        // The folder path is cut out of the logged call, and the unpacked effect's config.json
        // must be inside it.
        assertTrue(applied, File(applied.substringAfter("(").removeSuffix(")"), "config.json").isFile)
        assertEquals(true, handler.effectSelected.value)
        assertEquals(listOf(true), handler.effects.value!!.filter { it.arEffect.name == "cat" }.map { it.checked })

        // checking it again falls back to no mask
        handler.onEffectChecked(handler.effects.value!!.single { it.checked })
        assertEquals(listOf(""), handler.effects.value!!.filter { it.checked }.map { it.arEffect.name })
        handler.release()
    }

    @Test
    fun backgroundReplacementStopsAtTheLicence() {
        // A second zip, so with the unnamed entry and cat the list would hold 3.
        zip("Background")
        runBlocking {
            handler.prepareData(this)
            // the licence library refuses, so the licence is unknown when the list is filtered
            val refusal = runCatching { awaitList(3) }.exceptionOrNull()
            // The refusal comes out of awaitList, where runCatching holds it for this check.
            assertTrue("$refusal", refusal is IllegalArgumentException && refusal.message!!.contains("License is unknown"))
        }
    }
}
