/*
 * A bottom sheet lets the user pick a countdown timer entry and, in video record mode, a requested
 * duration on a timeline, then starts recording through the shared CameraViewModel. onViewCreated
 * builds the picker, sets the timeline group's visibility, configures the timeline bounds, binds
 * the max label, wires the record button and then positions the labels, and later steps read what
 * earlier steps set. Two floating labels sit over the timeline: the current duration and the
 * min-or-recorded duration. Each is placed from the timeline's hit rect and durationToPixels, or
 * later by a one-shot layout listener if the views are not laid out yet.
 */
package camera.viewmodel

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import app.extensions.layoutInflater
import app.extensions.showToastText as makeToast
import app.extensions.setThrottledClickListener as onClick
import app.extensions.toMediator
import app.media.gallery.DurationFormatter
import camera.TimerEntry
import camera.resources.R
import com.fenriro.sdk.cameraui.ui.widget.ItemPickerView
import com.fenriro.sdk.cameraui.ui.widget.VideoDurationTimeline
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.qualifier.named
import java.util.concurrent.TimeUnit
import kotlin.math.max

class HandsFreeFragment : BottomSheetDialogFragment() {
    /**
     * Resolved from Koin by qualifier on first access, which happens in onViewCreated; this
     * formatter is for timeline labels, while timerFormatter formats the picker items.
     */
    private val timelineFormatter: DurationFormatter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<DurationFormatter>(named("handsFreeTimelineDurationFormatter"))
    }
    private val timerFormatter: DurationFormatter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        get<DurationFormatter>(named("handsFreeTimerDurationFormatter"))
    }
    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so recording state set here
     * is the same state other screens of that activity see.
     */
    private val viewModel: CameraViewModel by sharedViewModel()
    /**
     * Scratch rectangle shared by every positioning pass; each getHitRect call overwrites it, so
     * it is only meaningful right after that call.
     */
    private val hitRect = Rect()
    /**
     * The no-argument Handler binds to the looper of the creating thread, the main thread here, so
     * posted work runs on a later pass of the UI message loop.
     */
    private val handler: Handler = Handler()

    /**
     * Re-places the current-duration label at the timeline's current request each time the sheet
     * resumes; the call returns at once when the timeline group is hidden.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).apply {
            updateCurrentDurationLabel(requestedDurationMs)
        }
    }

    /**
     * The order matters: setupTimeline must run before bindMaxDurationText and
     * observeTimerSelection, which read maxDurationMs and minDurationMs, and
     * updateTimelineVisibility must run before any label code reads the group's visibility.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTimerPicker()
        updateTimelineVisibility()
        setupTimeline()
        bindMaxDurationText()
        setupRecordButton()
        observeTimerSelection()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_hands_free, container, false)


    /**
     * Once the sheet's view is gone, the view model is asked to refresh its UI state.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.updateUiState()
    }

    private fun updateTimelineVisibility() {
        // Only Video mode shows the timeline; a null LiveData value also counts as not video and
        // hides it.
        val isBottom = viewModel.recordModeLive.value?.peekContent() == RecordMode.Video
        requireView().apply {
            findViewById<Group>(R.id.handsFreeTimelineGroup).isVisible = isBottom
            findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration).isVisible = isBottom
            findViewById<TextView>(R.id.handsFreeTimelineMinDuration).isVisible = isBottom
        }
    }

    private fun setupRecordButton() {
        requireView().findViewById<AppCompatButton>(R.id.handsFreeRecordButton).run {
            // The budget is maxDurationMs minus minDurationMs. With max 60000 and min 15000, a new
            // take may start while at most 45000 ms is recorded; above that a toast shows the
            // limit in seconds, e.g. 60000 ms gives 60.0.
            onClick {
                // Only start when the recorded part still leaves room for the minimum duration
                if (viewModel.timeline.totalDurationMs() <= (requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).run {
                        maxDurationMs - minDurationMs
                    })) {
                    // The duration is copied to a local before posting, so the posted block needs
                    // no view lookup after the sheet has been dismissed.
                    dismiss()
                    val duration = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).run { requestedDurationMs }
                    handler.post {
                        viewModel.seekRecording(duration)
                    }
                } else {
                    requireContext().makeToast(
                        getString(
                            R.string.hands_free_record_limit_message,
                            TimeUnit.MILLISECONDS.toSeconds(viewModel.effectiveDurationLimit)
                                .toFloat()
                        )
                    )
                }
            }
        }
    }

    /**
     * Reads maxDurationMs, so it only shows the right value after setupTimeline has assigned it.
     */
    private fun bindMaxDurationText() {
        requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration).run {
            text = timelineFormatter.format(
                requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).maxDurationMs
            )
        }
    }

    private fun setupTimeline() {
        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).apply {
            // Each duration the timeline reports moves and relabels the floating current-duration
            // label.
            onActionCallback = object : VideoDurationTimeline.ActionCallback {
                override fun onDurationRequested(durationMs: Long) {
                    updateCurrentDurationLabel(durationMs)
                }
            }
            // The timeline's lower bound comes from maxCameraDuration and its upper bound from
            // effectiveDurationLimit; the record button and the label math both use these two
            // values.
            minDurationMs = viewModel.maxCameraDuration
            maxDurationMs = viewModel.effectiveDurationLimit
        }
    }

    private fun setupTimerPicker() {
        val timers = viewModel.timerStateProvider
        // One TextView per timer entry, inflated with the picker as parent so layout params
        // resolve, but not attached; setItems adds them.
        val timerViews = timers.getTimers().map { timer ->
            (requireContext().layoutInflater
                .inflate(
                    R.layout.item_hands_free_timer,
                    requireView().findViewById<ItemPickerView>(R.id.handsFreeTimerPicker),
                    false
                ) as TextView)
                .apply {
                    // The tag carries the TimerEntry so that a selected view maps back to its
                    // timer and setSelectedByTag can find it.
                    tag = timer
                    text = timerFormatter.format(timer.durationMs)
                }
        }

        requireView().findViewById<ItemPickerView>(R.id.handsFreeTimerPicker).run {
            setItems(timerViews)
            clipToOutline = true
            changeCallback = object : ItemPickerView.ChangeCallback {
                override fun onItemSelected(view: View) {
                    // The cast holds because every item view was tagged with a TimerEntry in the
                    // mapping above.
                    viewModel.progress = view.tag as TimerEntry
                }
            }
        }
    }

    private fun observeTimerSelection() {
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed; each
        // emitted position selects the matching picker item.
        viewModel.positionLive.toMediator().observeWith(viewLifecycleOwner) {
            requireView().findViewById<ItemPickerView>(R.id.handsFreeTimerPicker).setSelectedByTag(it)
        }
        // Positions the labels once for the duration already recorded on the view model's
        // timeline.
        layoutDurationLabels(viewModel.timeline.totalDurationMs())
    }

    private fun layoutDurationLabels(recordedDuration: Long) {
        // Past the max-minus-min budget the timeline is disabled, the button deactivated and both
        // floating labels hidden, matching the record button's own check.
        val isReachLimit = recordedDuration > requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).run {
            maxDurationMs - minDurationMs
        }
        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).isEnabled = !isReachLimit
        requireView().findViewById<AppCompatButton>(R.id.handsFreeRecordButton).isActivated = !isReachLimit
        requireView().findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration).isVisible =
            requireView().findViewById<Group>(R.id.handsFreeTimelineGroup).isVisible && !isReachLimit
        requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration).run {
            isVisible = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup).isVisible && !isReachLimit
            requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).recordedDurationMs = recordedDuration
            // Recordings shorter than the minimum still show the minimum, e.g. min 15000 and
            // recorded 8000 gives a 15000 label.
            text = timelineFormatter.format(max(requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs, recordedDuration))
            if (ViewCompat.isLaidOut(requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline)) &&
                !requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).isLayoutRequested
            ) {
                requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).getHitRect(hitRect)
                // Half the label width centres the label on the point. With hitRect left 100 and
                // right 900, label width 80 and durationPx 300, x = 100 - 40 + 300 = 360, clamped
                // into [100, 820], so the label never passes either edge.
                val offset = width.toFloat() / 2
                // The pixel distance is taken from the larger of minDurationMs and recorded, minus
                // minDurationMs.
                val durationPx = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).durationToPixels(
                    max(
                        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs,
                        recordedDuration
                    ) - requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs
                )
                (hitRect.left - offset + durationPx).coerceIn(
                    hitRect.left.toFloat(),
                    hitRect.right - (2 * offset)
                ).let { x = it }
            } else {
                // Before the first layout, the hit rect and width are not final, so the same
                // placement runs on the timeline's next layout change.
                requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first so it fires once; each call that
                        // reaches this branch adds a new listener.
                        v.removeOnLayoutChangeListener(this)
                        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).getHitRect(hitRect)
                        val offset = width.toFloat() / 2
                        val durationPx = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).durationToPixels(
                            max(
                                requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs,
                                recordedDuration
                            ) - requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs
                        )
                        (hitRect.left - offset + durationPx).coerceIn(
                            hitRect.left.toFloat(),
                            hitRect.right - 2 * offset
                        )
                            .let { x = it }
                    }
                })
            }
        }
    }

    private fun updateCurrentDurationLabel(durationMs: Long) {
        val isGroupVisible = requireView().findViewById<Group>(R.id.handsFreeTimelineGroup).isVisible
        // A hidden group means not Video mode, so neither the text nor the position is updated.
        if (!isGroupVisible) {
            return
        }

        requireView().findViewById<TextView>(R.id.handsFreeTimelineCurrentDuration).run {
            text = timelineFormatter.format(durationMs)
            // Position depends on this label's own width, so it must be measured; otherwise the
            // next layout change places it.
            if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).getHitRect(hitRect)
                // An empty hit rect means the timeline has no size yet, and any position taken
                // from it would be meaningless.
                if (!hitRect.isEmpty) {
                    val offset = width.toFloat() / 2
                    val durationPx = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).durationToPixels(
                        durationMs - requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs
                    )
                    (hitRect.left - offset + durationPx).coerceIn(
                        hitRect.left.toFloat(),
                        hitRect.right - (2 * offset)
                    ).let { x = it }
                    // The min label fades as the current label's left edge nears its right edge:
                    // current x 200, min x 100 and width 80 give (200 - 100 - 80) / 80 = 0.25.
                    // When the current label is hidden, the alpha is 1.
                    requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                        .alpha = if (isVisible) (x - requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                        .x - requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                        .width) / requireView().findViewById<TextView>(
                        R.id.handsFreeTimelineMinDuration
                    ).width
                    else 1F
                    // The max label fades by the gap between the current label's right edge and
                    // the max label's left edge, divided by the max label's width. With max x 700,
                    // current x 600 and current width 80, that is (700 - 600 - 80) / width.
                    requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)
                        .alpha =
                        if (isVisible) (requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)
                            .x - x - width) / requireView().findViewById<TextView>(
                            R.id.handsFreeTimelineMaxDuration
                        ).width
                        else 1F
                }
            } else {
                // Same placement and fading as above, deferred to this label's next layout change
                // and run only once.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so later layout passes don't re-position the label with
                        // this stale durationMs.
                        v.removeOnLayoutChangeListener(this)
                        requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).getHitRect(hitRect)
                        if (!hitRect.isEmpty) {
                            val offset = width.toFloat() / 2
                            val durationPx = requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).durationToPixels(
                                durationMs - requireView().findViewById<VideoDurationTimeline>(R.id.handsFreeTimeline).minDurationMs
                            )
                            (hitRect.left - offset + durationPx).coerceIn(
                                hitRect.left.toFloat(),
                                hitRect.right - (2 * offset)
                            ).let { x = it }
                            requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                                .alpha =
                                if (isVisible) (x - requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                                    .x - requireView().findViewById<TextView>(R.id.handsFreeTimelineMinDuration)
                                    .width) / requireView().findViewById<TextView>(
                                    R.id.handsFreeTimelineMinDuration
                                ).width
                                else 1F
                            requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)
                                .alpha = if (isVisible) (requireView().findViewById<TextView>(R.id.handsFreeTimelineMaxDuration)
                                .x - x - width) / requireView().findViewById<TextView>(
                                R.id.handsFreeTimelineMaxDuration
                            ).width
                            else 1F
                        }
                    }
                })
            }
        }
    }

    companion object {
        /**
         * The sheet needs no arguments; all of its state comes from the shared view model.
         */
        fun newInstance(): HandsFreeFragment {
            return HandsFreeFragment()
        }
    }
}
