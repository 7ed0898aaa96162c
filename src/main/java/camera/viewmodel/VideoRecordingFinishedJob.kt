/*
 * Finalizes the recorded file in the session helper with the current labels, setting realPipUsed
 * only when the predefined source has a non-null URI.
 */
package camera.viewmodel

import android.net.Uri
import java.io.File

internal fun videoRecordingFinishedJob(viewModel: CameraViewModel, file: File) {
    viewModel.cameraSessionHelper.finalizeRecording(
            sourceUri = Uri.fromFile(file),
            clipTags = viewModel.recordingLabels,
            realPipUsed = viewModel.predefinedPipSource?.params?.uri != null
    )
}
