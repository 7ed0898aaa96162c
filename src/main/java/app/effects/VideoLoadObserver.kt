/*
 * Takes export results wrapped in one-shot events and passes each to showSuccess, showProgress or
 * showFailure, which subclasses implement. An event whose content was already handled yields null
 * and is ignored. For a failure, the exception's type chooses a message string, read through the
 * weakly held context.
 */
package app.effects

import android.content.Context
import androidx.lifecycle.Observer
import app.editor2.EditorConfigException
import app.editor2.EditorIOException
import app.editor2.InvalidSessionException
import app.resources.Strings
import app.transitions.VideoTrimmerViewModel
import app.ui.Event
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal abstract class VideoLoadObserver(
    context: Context,
    private val minDurationMs: Long,
    private val maxDurationMs: Long
) : Observer<Event<VideoTrimmerViewModel.ExportResult2>> {

    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * InvalidSessionException formats the minimum and maximum durations in whole seconds, e.g.
     * 3000 and 60000 ms become 3 and 60. EditorConfigException, or a context that has been
     * collected, gives a null message, and a null problem falls to the else branch.
     */
    private fun mapProblem(problem: Exception?): Failure {
        val context = contextRef.get()

        val message = when (problem) {
            is EditorIOException -> context?.getString(Strings.F)
            is InvalidSessionException -> context?.getString(
                Strings.J,
                TimeUnit.MILLISECONDS.toSeconds(minDurationMs),
                TimeUnit.MILLISECONDS.toSeconds(maxDurationMs)
            )
            is EditorConfigException -> null
            else -> context?.getString(Strings.I)
        }

        return Failure(message = message)
    }

    override fun onChanged(event: Event<VideoTrimmerViewModel.ExportResult2>) {
        val result: VideoTrimmerViewModel.ExportResult2? = event.getContentIfNotHandled()
        when (result) {
            is VideoTrimmerViewModel.ExportResult2.Success -> showSuccess(result)
            is VideoTrimmerViewModel.ExportResult2.Ready -> showProgress()
            is VideoTrimmerViewModel.ExportResult2.Failure -> showFailure(mapProblem(result.reason))
            else -> {}
        }
    }

    abstract fun showSuccess(result: VideoTrimmerViewModel.ExportResult2.Success)

    abstract fun showProgress()

    abstract fun showFailure(failure: Failure)

    data class Failure(val message: String?)
}
