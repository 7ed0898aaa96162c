package app.transitions

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import java.io.File

import kotlin.jvm.internal.Ref

import on.o_2

class VideoTrimmerViewModel {

    /**
     * Returns true for files whose path string is not exactly one of paths.
     */
    private class NotInListFilter(private val paths: List<String>) : Function1<File, Boolean> {
        override fun invoke(input: File): Boolean {
            return !paths.contains(input.path)
        }
    }

    private class ObserverRemovalTask(
        private val changed: Ref.BooleanRef,
        private val liveData: LiveData<Long>,
        private val observer: ChangeObserver,
        private val onChange: () -> Unit
    ) : Runnable {
        override fun run() {
            // onChange runs here only when ChangeObserver has not already set changed, so it runs
            // at most once from either path.
            if (!changed.element) {
                liveData.o(observer)
                onChange()
            }
        }
    }

    private class ChangeObserver(
        private val oldValue: Any?,
        private val changed: Ref.BooleanRef,
        private val liveData: LiveData<Long>,
        private val onChange: () -> Unit
    ) : Observer<Long> {
        override fun onChanged(t: Long) {
            // Values equal to oldValue are ignored; the first different value sets changed, which
            // stops ObserverRemovalTask from calling onChange again.
            if (t != oldValue) {
                changed.element = true
                liveData.o(this)
                onChange()
            }
        }
    }

    private fun serializeTransitionsAsEffects() {
        launchCoroutine {
            val perVideoData = videoData.f()
            // When perVideoData is null, an empty effect list is stored for the current session.
            val result = perVideoData?.let {
                buildThumbsEffects(
                    it.videoRanges,
                    it.currentTransitions
                )
            } ?: emptyList()
            val timedEffects = app.editor2.EffectParamsMapper.toTimedParamsList(
                result
            )
            app.editor2.SessionJsonSerializer.setTimedEffects(
                editorSessionHelper.currentSession(),
                timedEffects
            )
        }
    }

    private fun serializeVideoRanges() {
        launchCoroutine {
            editorSessionHelper.saveVideoRanges(
                o_2.V0(videoRanges),
                o_2.V0(currentTransitions)
            )
        }
    }
}
