package camera.viewmodel

import androidx.fragment.app.Fragment
import app.media.gallery.DurationFormatter
import app.media2.ClickThrottle
import app.media2.ImageLoader
import app.media2.MediaAccessChecker
import camera.CameraCallback
import camera.CaptureController
import camera.CountdownController
import camera.RecordingController
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Dependencies come from Koin through lazy delegates, so each one is looked up on first access.
 * The view model is internal so that observers in this package can drive it.
 */
class CameraFragment : Fragment() {

    private val cameraConfig by inject<CaptureController>()
    private val editor: RecordingController by inject()
    private val audio: ClickThrottle by inject()
    private val quality: ImageLoader by inject()
    private val navigation: CountdownController by inject()
    private val video: MediaAccessChecker by inject()
    private val details: CameraCallback by inject()
    private val settings: DurationFormatter by inject()
    private val timeFormatter: DurationFormatter by inject()
    private val durationFormatter: DurationFormatter by inject()

    // Shared with the hosting activity
    internal val viewModel by sharedViewModel<CameraViewModel>()
}
