/*
 * Runs the backend MelleVioRepository from the app's Koin against an ArCloudServer that serves a
 * temp folder, with the EffectsDatabase the module provides. setUp puts one archive, cat.zip
 * holding cat/config.json, on the server and points Koin at the server's list URL; each test then
 * lists effects, downloads one, or checks what happens when the archive vanishes or free space is
 * missing. tearDown closes the database and the server so the next test opens fresh ones.
 */
package app.melleVio

import app.effects3.ClientErrorException
import app.effects3.MelleVioRepository
import app.effects3.NotEnoughSpaceException
import app.result.Result
import arcloud.ArCloudServer
import com.fenriro.sdk.alvevo.data.source.local.EffectsDatabase
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class ArEffectCatalogueTest {

    private val cloudDir: File = Files.createTempDirectory("arcloud").toFile()
    private val server = ArCloudServer(cloudDir)

    @Before
    fun setUp() {
        // use closes the stream, which finishes the entry and writes the zip's directory before
        // the server reads the file.
        ZipOutputStream(File(cloudDir, "cat.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("cat/config.json"))
            it.write("{}".toByteArray())
        }
        // free space the download checks for (the shadow reports none by default)
        ShadowStatFs.registerStats(File(RuntimeEnvironment.getApplication().filesDir, "effects"), 1000, 1000, 1000)
        // the Application started Koin with the module; the setting points it at the local server
        KoinPlatform.getKoin().setProperty("melleVioCloudUrl", server.listUrl)
    }

    @After
    fun tearDown() {
        KoinPlatform.getKoin().get<EffectsDatabase>().close()
        server.close()
    }

    private fun repository() =
        KoinPlatform.getKoin().get<MelleVioRepository>(named("backendMelleVioRepository"))

    /**
     * Unwraps a Result, rethrowing a failure's exception so a failed call fails the test with its
     * cause.
     */
    private fun <T> Result<T>.get(): T = when (this) {
        is Result.Success -> data
        is Result.Failure -> throw exception
    }

    @Test
    fun remoteListIsStoredInRoomAndAnEffectDownloadsIntoItsFolder() = runBlocking {
        val effects = repository().getEffects().get()
        assertEquals(listOf("cat"), effects.map { it.name })

        val loaded = repository().getEffectData(effects[0]).get()
        assertTrue(File(loaded.uri, "config.json").isFile)
        // the stored row now points at the unpacked folder
        assertEquals(loaded.uri, repository().getEffects().get().single().uri)
    }

    @Test
    fun effectGoneFromTheServerIsDroppedWithItsFolder() = runBlocking {
        val loaded = repository().getEffectData(repository().getEffects().get()[0]).get()
        // With the archive deleted, the server no longer lists the effect on the next fetch.
        File(cloudDir, "cat.zip").delete()

        assertEquals(emptyList<Any>(), repository().getEffects().get())
        assertTrue(!File(loaded.uri).exists())
    }

    @Test
    fun missingArchiveIsAClientError() = runBlocking {
        val effect = repository().getEffects().get()[0]
        // The effect is listed first and its archive deleted afterwards, so the stored list still
        // holds it while the download finds nothing.
        File(cloudDir, "cat.zip").delete()
        assertTrue((repository().getEffectData(effect) as Result.Failure).exception is ClientErrorException)
    }

    @Test
    fun downloadNeedsThreeTimesTheArchiveSizeFree() = runBlocking {
        // Removing the registered stats leaves the effects folder with no free space, so the
        // download fails its free-space check.
        ShadowStatFs.reset()
        val effect = repository().getEffects().get()[0]
        assertTrue((repository().getEffectData(effect) as Result.Failure).exception is NotEnoughSpaceException)
    }
}
