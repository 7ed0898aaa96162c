/*
 * Runs one Robolectric test class from a plain main method and passes it the entry point and
 * activity class name through system properties, which the test reads back. Inside the test,
 * Servers is built before launch: its init writes a Koin property and loads a module that points
 * the settings at the local servers, and its close stops them once the screen has been read.
 * launch starts the activity, gives background work about a second of real time while idling the
 * main looper, then reports the fragment tree, the visible non-blank texts and a PNG of the decor
 * view.
 */
package com.fenriro.sdk.ve.flow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.R
import app.editor.EditorScreen
import app.editor2.EditorConfig
import app.garnerex.TallarelApiConfig
import arcloud.ArCloudServer
import giphy.LocalStickerServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.koin.mp.KoinPlatform
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tallarel.LocalMusicServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start command: the host's part of the program under Robolectric.
 *
 * `main(entryPoint [activityClass])` runs [StartRun]: the Application starts Koin, the local stand-in
 * servers start and the settings point at them, the activity is launched with the entry point
 * (CAMERA, DRAFTS, TRIMMER, GALLERY or EDITOR), the looper runs, and the screen it reaches is printed
 * (fragments and texts) and saved as `target/start/<entry>.png`.
 */
object StartExample {

    /**
     * Resolved by reflection in StartRun.start, and used as the fallback when main gets no second
     * argument.
     */
    const val DEFAULT_ACTIVITY = "com.fenriro.sdk.ve.flow.VideoCreationActivity"

    @JvmStatic
    fun main(args: Array<String>) {
        // System properties carry the arguments because JUnitCore creates StartRun itself and
        // passes it nothing; StartRun upper-cases the entry, so "drafts" works as well as
        // "DRAFTS".
        System.setProperty("start.entry", args.getOrElse(0) { "CAMERA" })
        System.setProperty("start.activity", args.getOrElse(1) { DEFAULT_ACTIVITY })
        // StartRun's own @RunWith annotation makes this run under the Robolectric runner.
        val result = JUnitCore().run(StartRun::class.java)
        // Without this, a failure would only set the exit code, because the result just holds the
        // failures.
        result.failures.forEach { println(it.trace) }
        // The exit code is 0 only when the single test passed, and 1 otherwise.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** What the start reached. */
    class Screen(val activity: Activity, val finishing: Boolean, val fragments: List<String>, val texts: List<String>, val screenshot: File)

    /** The local servers behind the settings; closed when the start ends. */
    class Servers(dir: File) : AutoCloseable {
        /**
         * This application only exists inside a running Robolectric test, so Servers can only be
         * built from within StartRun.
         */
        private val app = RuntimeEnvironment.getApplication()
        /**
         * The fixed LOCAL_PORT is tried first; if that start throws, the no-argument start is used
         * instead.
         */
        val music = LocalMusicServer(app.getString(R.string.tallarel_api_key)).let { server ->
            runCatching { server.start(TallarelApiConfig.LOCAL_PORT) }.getOrElse { server.start() }
        }
        /**
         * Each server gets its own subdirectory of dir, created if it is missing; an existing
         * directory is left as it is.
         */
        val stickers = LocalStickerServer(File(dir, "stickers").apply { mkdirs() })
        val arCloud = ArCloudServer(File(dir, "ar-effects").apply { mkdirs() })

        init {
            val koin = KoinPlatform.getKoin()
            koin.setProperty("melleVioCloudUrl", arCloud.listUrl)
            // Anything that resolves EditorConfig after this point sees the local sticker server's
            // URL.
            loadKoinModules(module { single { EditorConfig(stickersApiUrl = stickers.apiUrl) } })
        }

        override fun close() {
            music.stop()
            stickers.close()
            arCloud.close()
        }
    }

    /** Launches [activityClass] with [entry], runs the looper until the screen settles, and reads it. */
    fun launch(activityClass: Class<out Activity>, entry: EditorScreen, dir: File): Screen {
        val app = RuntimeEnvironment.getApplication()
        // The entry is an enum, so it goes in as a Serializable extra under "EXTRA_ENTRY_POINT".
        val intent = Intent(app, activityClass).putExtra("EXTRA_ENTRY_POINT", entry)
        // setup() drives the activity through create, start, resume and making it visible before
        // the looper loop.
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        // 20 rounds of idle plus a 50 ms sleep give work on other threads about 1 s of real time
        // to post results, and each idle runs whatever has reached the main looper.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val root = activity.window.decorView
        // Only a FragmentActivity has a support fragment manager; any other activity lists no
        // fragments.
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().flatMap { describe(it, "") }
        // For example, EDITOR is saved as editor.png in dir.
        val shot = File(dir, "${entry.name.lowercase()}.png")
        save(root, shot)
        // isFinishing is read after the looper has run, so an activity that closed itself during
        // start shows as finished.
        return Screen(activity, activity.isFinishing, fragments, texts(root), shot)
    }

    /**
     * Depth-first: each fragment's class name (with its tag in brackets when it has one) comes
     * before its children, which are indented two more spaces per level.
     */
    private fun describe(fragment: Fragment, indent: String): List<String> =
        listOf("$indent${fragment.javaClass.name}${fragment.tag?.let { " [$it]" } ?: ""}") +
            fragment.childFragmentManager.fragments.flatMap { describe(it, "$indent  ") }

    /**
     * Walks the children in order; an INVISIBLE or GONE view drops its whole subtree, and a
     * TextView adds nothing when its text is null or blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A root that was never laid out has width 0, so it is measured and laid out at the fallback
     * 1080x1920 to give draw a size.
     */
    private fun save(root: View, file: File) {
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        if (root.width == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, width, height)
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates target/start if it does not exist yet.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The start under Robolectric; run by [StartExample.main] (not part of the test suite). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {

    @Test
    fun start() {
        // valueOf throws for a name that is not an EditorScreen, and that fails the run.
        val entry = EditorScreen.valueOf(System.getProperty("start.entry", "CAMERA").uppercase())
        val name = System.getProperty("start.activity", StartExample.DEFAULT_ACTIVITY)
        // asSubclass throws when the class is not an Activity; a missing class prints the hint
        // first and is then rethrown, so the run fails.
        val activityClass = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("$name is not in the build (see the README's start section).")
            throw e
        }
        // The relative path resolves against the working directory.
        val dir = File("target/start")
        // use closes the servers even when launch throws.
        StartExample.Servers(dir).use { servers ->
            println("Stand-in servers: music ${servers.music.baseUrl}, stickers ${servers.stickers.apiUrl}, AR cloud ${servers.arCloud.listUrl}")
            val screen = StartExample.launch(activityClass, entry, dir)
            println("Entry point: $entry -> ${activityClass.simpleName}${if (screen.finishing) " (finished)" else ""}")
            // With no fragments the joined string is empty, so " none" is printed on the same
            // line.
            println("Fragments:" + screen.fragments.joinToString("") { "\n  $it" }.ifEmpty { " none" })
            println("Texts:" + screen.texts.joinToString("") { "\n  $it" }.ifEmpty { " none" })
            println("Screenshot: ${screen.screenshot.path}")
        }
    }
}
