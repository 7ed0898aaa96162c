/*
 * Tests the camera's lens facing controller against its preference store, and the camera fragment
 * hosted in an activity with camera and audio permissions granted. Screen tests open the camera
 * through one helper, then drive it with clicks, dispatched touches and the back dispatcher,
 * running the main looper after each step so posted work lands. They check the speed panel, the
 * colour filter list fed from the effects database, the gallery opened over the camera, leaving
 * and resetting a session with a recorded clip, and paths that stop at the licence check.
 */
package camera

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.alvevo.dao.EffectsLocalDataSource
import app.camera.SdkManagerProvider
import app.ui.EffectListAdapter
import com.fenriro.android.sdk.camera.CameraSdkController
import com.google.android.material.tabs.TabLayout
import com.fenriro.sdk.alvevo.data.source.local.EffectsDatabase
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import editor.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.koin.mp.KoinPlatform
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import app.extensions.cameraAndAudioPermissions
import app.extensions.storagePermissions
import app.gallery3.GalleryPagerFragment
import app.gallery3.PickerHostActivity
import app.camera.LensFacing
import app.media.gallery.EffectFilter
import com.fenriro.sdk.garnerex.ui.GarneRexArgs
import garnerex.ui.GarneRexFragment
import app.transitions.VideoTrimmerTest
import camera.viewmodel.CameraFragment
import com.fenriro.sdk.cameraui.session.CameraSessionType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraFacingControllerTest {

    /**
     * Every controller in a test shares this preference, so a facing set by one is read by the
     * next.
     */
    private val preference = CameraPreference(RuntimeEnvironment.getApplication())

    @Test
    fun lastFacingIsRestoredOnlyWhenTheConfigSavesIt() {
        // Setting the facing saves it, so a fresh controller on the same preference returns BACK.
        CameraFacingController(CameraConfig(), preference).setFacing(LensFacing.BACK)

        assertEquals(LensFacing.BACK, CameraFacingController(CameraConfig(), preference).getFacing())
        // not saving the last facing: the configured first facing wins
        assertEquals(
            LensFacing.FRONT,
            CameraFacingController(CameraConfig(isSaveLastCameraFacing = false), preference).getFacing()
        )
    }

    /**
     * Permissions are granted before the fragment is added, so it opens without asking; commitNow
     * attaches it at once.
     */
    private fun openCamera(hostClass: Class<out FragmentActivity> = VideoTrimmerTest.Host::class.java): View {
        val host = Robolectric.buildActivity(hostClass).setup().get()
        shadowOf(host.application).grantPermissions(*cameraAndAudioPermissions)
        val camera = CameraFragment.newInstance(null, null, CameraSessionType.NEW_SESSION)
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer, camera).commitNow()
        // taps are taken a second apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return camera.requireView()
    }

    @Test
    fun theCameraScreenGetsItsViewModelFromTheAppsKoinAndSwitchesFacing() {
        // the camera opens on the front lens; the switch button turns it to the back one and keeps it
        openCamera().findViewById<View>(R.id.cameraOverlaySwitchBtn).performClick()
        assertEquals(LensFacing.BACK, CameraFacingController(CameraConfig(), preference).getFacing())
    }

    @Test
    fun theControlsShowAndTheSpeedPanelPicksASpeed() {
        val view = openCamera()
        // Collects every ImageView under a view, depth first; a leaf that is not an ImageView
        // yields nothing.
        fun View.images(): List<ImageView> = (this as? ViewGroup)?.children?.flatMap { it.images() }?.toList()
            ?: listOfNotNull(this as? ImageView)
        // Comparing ids rather than a count names the shown images lacking a drawable when this
        // fails; none should.
        assertEquals(emptyList<Int>(), view.findViewById<View>(R.id.cameraOverlayView).images().filter { it.isShown && it.drawable == null }.map { it.id })

        view.findViewById<View>(R.id.cameraOverlaySpeedBtn).performClick()
        val panel = view.findViewById<ViewGroup>(R.id.cameraOverlaySpeedPanel)
        assertTrue(panel.isShown)
        // Picks the 2x entry in the panel; the speed button then describes the speed as X2.
        panel.children.first { (it as TextView).text == "2x" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("X2", view.findViewById<View>(R.id.cameraOverlaySpeedBtn).contentDescription)
    }

    @Test
    fun theColourFilterPanelListsTheLuts() {
        val effects = KoinPlatform.getKoin().get<EffectsLocalDataSource>()
        // effects with an eTag: the bundled ones (none) are not put in their place
        runBlocking { effects.saveEffects(listOf(ArEffect(1, "warm", "warm.png", eTag = "1", typeId = 1000), ArEffect(2, "cat", "cat", eTag = "1"))) }
        val view = openCamera()
        view.findViewById<View>(R.id.cameraOverlayColorEffectsBtn).performClick()
        val list = view.findViewById<RecyclerView>(R.id.cameraOverlayEffectsList).adapter as EffectListAdapter
        awaitMain { list.currentList.size == 2 }
        // Only the effect with typeId 1000 reaches the colour list, after the unnamed entry, and
        // the list holds its name as Warm.
        assertEquals(listOf("", "Warm"), list.currentList.map { it.arEffect.name })
        // the panel lays its tiles out, so they can be tapped, each under its name
        val tiles = view.findViewById<RecyclerView>(R.id.cameraOverlayEffectsList).children.toList()
        // Both entries get a laid-out tile with its title shown, the second reading Warm.
        assertEquals(2, tiles.size)
        assertEquals(listOf(true, true), tiles.map { it.findViewById<TextView>(app.ui.ViewIds.effectTitleView).isShown })
        assertEquals("Warm", tiles[1].findViewById<TextView>(app.ui.ViewIds.effectTitleView).text.toString())
        KoinPlatform.getKoin().get<EffectsDatabase>().close()
    }

    @Test
    fun addMediaOpensTheGallery() {
        val view = openCamera(PickerHostActivity::class.java)
        // Storage permission is granted after the camera opens and before the gallery button is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storagePermissions)
        view.findViewById<View>(R.id.cameraOverlayGalleryBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val host = view.context as FragmentActivity
        assertTrue(host.supportFragmentManager.findFragmentByTag("GalleryContainer") is GalleryPagerFragment)
        // the camera stays shown under the gallery, as the entry activity shows it; a tap where its
        // PHOTO tab lies (the gallery's counter row) is the gallery's
        host.findViewById<View>(app.R.id.videoCreationFragmentContainer).visibility = View.VISIBLE
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = view.findViewById<TabLayout>(R.id.recordModeTabLayout)
        val photo = tabs.getTabAt(1)!!.view
        // The PHOTO tab's centre in window coordinates; down and up go through the decor view, so
        // they are hit-tested like a real tap rather than handed to the tab.
        val at = IntArray(2).also { photo.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + photo.width / 2f, at[1] + photo.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The tab stays on position 0, so the tap went to the gallery.
        assertEquals(0, tabs.selectedTabPosition)
        // its back and albums arrow show
        val gallery = host.supportFragmentManager.findFragmentByTag("GalleryContainer")!!.requireView()
        assertTrue(listOf(app.R.id.galleryBackView, app.R.id.galleryAlbumsArrowView).all { gallery.findViewById<ImageView>(it).drawable != null })
        // its back, with nothing picked, closes it; the camera stays open under it and takes the next back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        gallery.findViewById<View>(app.R.id.galleryBackView).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, host.supportFragmentManager.findFragmentByTag("GalleryContainer"))
        // An enabled back callback and a living activity mean the camera still takes back.
        assertTrue(host.onBackPressedDispatcher.hasEnabledCallbacks() && !host.isFinishing)
    }

    @Test
    fun theCloseControlLeavesTheCamera() {
        // a device that records (one camera)
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo())
        val view = openCamera()
        view.findViewById<View>(R.id.cameraOverlayCloseView).performClick()
        awaitMain { (view.context as FragmentActivity).isFinishing }
        assertTrue((view.context as FragmentActivity).isFinishing)
    }

    @Test
    fun keepClipsThenStartOverClearsTheClipsAndLeaves() {
        // a device that records (one camera), holding a 3 s clip in the session's folder
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo())
        val view = openCamera()
        val camera = FragmentManager.findFragment<CameraFragment>(view)
        val host = view.context as FragmentActivity
        // A 16 byte file in the session's output folder, created after mkdirs.
        val clip = File(camera.viewModel.cameraSessionHelper.getOutputFile().apply { mkdirs() }, "1.mp4").apply { writeBytes(ByteArray(16)) }
        // KEY_DURATION is in microseconds: 3,000,000 µs is the 3000 ms the session should report.
        val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 3_000_000) }
        // The shadow extractor answers for this file's uri with that track, so refreshOutputs
        // reads its duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(host, Uri.fromFile(clip), null), format, ByteArray(16))
        camera.viewModel.refreshOutputs()
        // back asks "Start over?"; each answer is taken from the dialog
        fun answer(button: Int) {
            host.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            (camera.childFragmentManager.findFragmentByTag("CameraResetDialog") as DialogFragment).requireView().findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(R.id.alertResetButton)
        // Answering with the reset button keeps the 3 s clip.
        assertEquals(listOf(3000L), camera.viewModel.recordedVideos.videos.map { it.durationMs })
        answer(R.id.alertStartOverButton)
        // Start over empties the list, deletes the file and finishes the activity.
        assertEquals(emptyList<Long>(), camera.viewModel.recordedVideos.videos.map { it.durationMs })
        assertFalse(clip.exists())
        assertTrue(host.isFinishing)
    }

    @Test
    fun theAudioBrowserOpenedFromTheCameraTakesTheCameraAsItsTrackHandler() {
        val camera = FragmentManager.findFragment<CameraFragment>(openCamera())
        // shown where GarneRexLauncher shows it past its licence check: among the camera's own fragments
        GarneRexFragment.newInstance(GarneRexArgs(false, null, EffectFilter.TRACK, 0)).show(camera.childFragmentManager, "GarneRexBottomSheet")
        // attached, it finds its handler (else it logs that it has none); its creation stops at the licence
        val error = assertThrows(Exception::class.java) { camera.childFragmentManager.executePendingTransactions() }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "License is unknown" in it.message.orEmpty() })
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("GarneRexFragment").map { it.msg })
    }

    @Test
    fun aPhotoGoesToTheClipMakerWhichStopsAtTheLicence() {
        val view = openCamera()
        // The controller the app's Koin provides is reached directly so a frame can be fed to it.
        val controller = KoinPlatform.getKoin().get<SdkManagerProvider>().provide() as CameraSdkController
        // the composed frame, as the render thread hands it back in photo mode
        controller.onPhotoCaptured(Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888))
        // The clip maker logs the licence refusal with its throwable; the wait dialog shown
        // meanwhile must then hide.
        awaitMain { ShadowLog.getLogsForTag("StoriesMaker").isNotEmpty() }
        assertTrue("License is unknown" in ShadowLog.getLogsForTag("StoriesMaker").single().throwable.message.orEmpty())
        awaitMain { !view.findViewById<View>(R.id.cameraWaitDialog).isShown }
        assertFalse(view.findViewById<View>(R.id.cameraWaitDialog).isShown)
    }

    @Test
    fun withNothingSavedTheConfiguredFirstFacingIsUsed() {
        // With no facing saved in this test, the first facing comes from the config: back, since
        // front is not started first.
        val config = CameraConfig(isStartFrontFacingFirst = false)
        assertEquals(LensFacing.BACK, CameraFacingController(config, preference).getFacing())
    }
}
