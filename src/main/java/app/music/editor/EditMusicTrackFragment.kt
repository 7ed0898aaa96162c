/*
 * Bottom-sheet dialog for trimming a music track, setting its fade-in, fade-out and volume, and
 * previewing it through the player that the shared view model hands out. Input from the trimmer
 * view and three seek bars is forwarded to the view model. The view model's live data flows back
 * into labels, seek-bar limits and the trimmer. The player is started in onStart, paused with its
 * position ticks cancelled in onStop, and released on dismiss. The done button applies the trim
 * only when the view model accepts the range, and detaches the effect observer before applying it.
 */
package app.music.editor

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Range
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerContainerView
import com.fenriro.android.sdk.ve.timeline.music.widget.MediaTrimmerView
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.extensions.toMediator
import app.extensions.setThrottledClickListener
import app.android.TimeUtils
import timeline.NameRes
import timeline.IconRes
import timeline.LayoutIds
import timeline.ViewIds
import app.extensions.getResourceIdFromAttr
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import widget.SeekBarChangeAdapter

class EditMusicTrackFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): EditMusicTrackFragment = EditMusicTrackFragment()

        /**
         * Milliseconds between position ticks from the player; each tick moves the trimmer's play
         * cursor.
         */
        private const val PROGRESS_INTERVAL_MS = 50L
    }

    /**
     * Obtained through Koin's sharedViewModel, so it is scoped to the host activity and its state
     * and player are shared with other users of that scope.
     */
    private val viewModel: MusicEditorViewModel by sharedViewModel()

    /**
     * Last effect handled by onEffectChanged, compared with the next one to decide whether the
     * player must reload; null until the first non-null effect arrives.
     */
    private var currentEffect: EditorMusicEffect? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        // Runs once the dialog is shown, when the bottom sheet view exists, so expandBottomSheet
        // can find it and make it non-hideable.
        dialog.setOnShowListener { di -> expandBottomSheet(dialog, di) }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fadeGroup: Group = requireView().findViewById(ViewIds.groupOfFades)
        // The fade group is hidden, though its seek bars still get values and listeners below.
        fadeGroup.visibility = View.GONE

        requireView().findViewById<ImageView>(ViewIds.editTrackDoneBtn).setThrottledClickListener {
            val trimStart = requireView().findViewById<MediaTrimmerContainerView>(ViewIds.trimmerContainer).rangePositionsProgress
            // trimStart holds the trimmer's whole range, not only its start, and the view model
            // decides if it is long enough. Otherwise a toast shows the minimum as
            // minAudioDurationMs / 1000f, e.g. 3000 ms is passed as 3.0.
            if (viewModel.isRangeAboveThreshold(trimStart)) {
                // Removed before applyTrim, so effect changes from then on no longer reach
                // onEffectChanged.
                viewModel.selectedEffectLive.removeObserver(effectObserver)
                viewModel.applyTrim(trimStart)
                viewModel.getEditMusicPlayer().pause()
                dismiss()
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(
                        NameRes.edit_track_min_duration,
                        viewModel.getConfig().minAudioDurationMs / 1000f
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        requireView().findViewById<MediaTrimmerContainerView>(ViewIds.trimmerContainer).apply {
            setOnTrimmerChangeListener(trimmerChangeListener)
            setOnTrimmerCursorChangeListener(trimmerCursorListener)
        }

        setupSeekBars()
        observeViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated with a theme read from the editTrackTheme attribute of the host
        // context.
        val contextThemeWrapper = ContextThemeWrapper(
            activity,
            requireContext().getResourceIdFromAttr(IconRes.editTrackTheme)
        )
        val localInflater = inflater.cloneInContext(contextThemeWrapper)
        return localInflater.inflate(LayoutIds.edit_music_track, container, false)
    }

    override fun onStart() {
        super.onStart()

        viewModel.getEditMusicPlayer().start()
        // Each tick turns the player's position into a fraction through the view model and moves
        // the trimmer's play cursor; ticks stop in onStop.
        viewModel.getEditMusicPlayer().startPositionUpdates(PROGRESS_INTERVAL_MS, tick = {
            requireView().findViewById<MediaTrimmerContainerView>(ViewIds.trimmerContainer)
                .setPlayerPositionRatio(viewModel.getPositionFraction(it))
        })
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart: playback and ticks stop while the sheet is not visible, but the
        // player is only released on dismiss.
        viewModel.getEditMusicPlayer().pause()
        viewModel.getEditMusicPlayer().cancelPositionUpdates()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Release and cancelRecordingJob run on every dismiss, whether or not done was pressed.
        viewModel.getEditMusicPlayer().release()
        viewModel.cancelRecordingJob()
    }

    private fun observeViewModel() {
        // All observers here use the view lifecycle, so they stop when the view is destroyed.
        viewModel.selectedEffectLive.observe(viewLifecycleOwner, effectObserver)

        viewModel.getPositionLive2().toMediator().observeWith(viewLifecycleOwner) { positionMs ->
            requireView().findViewById<TextView>(ViewIds.playbackPositionText).text = formatTimestamp(positionMs)
        }

        viewModel.getTrimRange().toMediator().observeWith(viewLifecycleOwner) { range ->
            val duration = range.last - range.first
            requireView().findViewById<TextView>(ViewIds.trackDurationText).text = formatTimestamp(duration)
            updateTrimmerPosition(range)
        }

        // Each params update refreshes both fade labels, the fade seek-bar limits, the volume bar
        // and label, and the trimmer data together.
        viewModel.getEffectParams().toMediator().observeWith(viewLifecycleOwner) { params ->
            requireView().findViewById<TextView>(ViewIds.fadeInValueText).text = getString(
                NameRes.edit_track_fade_seconds,
                TimeUtils.msToSeconds(params.fadeEffect.fadeInDurationMs).toFloat()
            )
            requireView().findViewById<TextView>(ViewIds.fadeOutValueText).text = getString(
                NameRes.edit_track_fade_seconds,
                TimeUtils.msToSeconds(params.fadeEffect.fadeOutDurationMs).toFloat()
            )

            setSeekMaxFromDuration(params.playbackDuration)

            // Volume is a fraction scaled to the bar's 0..100, e.g. 0.75 becomes 75.
            val progress = (params.volume * 100).toInt()
            requireView().findViewById<SeekBar>(ViewIds.volumeSeekBar).progress = progress
            requireView().findViewById<TextView>(ViewIds.volumePercentText).text =
                getString(NameRes.edit_volume_percent, progress)

            val trimmer = requireView().findViewById<MediaTrimmerContainerView>(
                ViewIds.trimmerContainer
            )
            trimmer.setTrimmerData(params)
        }
    }

    /**
     * Null effects are ignored. Kept in a field so the same instance can be removed in the done
     * handler.
     */
    private val effectObserver = Observer<EditorMusicEffect?> { effect ->
        effect?.let {
            onEffectChanged(effect)
        }
    }

    private fun setupSeekBars() {
        // Initial values come from the effect present at setup; if none is set yet, only the
        // listeners are attached and values arrive later through the params observer.
        viewModel.selectedEffectLive.value?.let { effect ->
            requireView().findViewById<SeekBar>(ViewIds.volumeSeekBar).apply {
                max = 100
                progress = (effect.volume * 100).toInt()
            }
            requireView().findViewById<SeekBar>(ViewIds.fadeInSeekBar).apply {
                // Each fade may take at most half the effect duration, e.g. a 20000 ms effect
                // allows fades up to 10000 ms.
                max = (effect.effectDurationMs / 2).toInt()
                progress = effect.fadeEffect.fadeInDurationMs.toInt()
            }
            requireView().findViewById<SeekBar>(ViewIds.fadeOutSeekBar).apply {
                max = (effect.effectDurationMs / 2).toInt()
                progress = effect.fadeEffect.fadeOutDurationMs.toInt()
            }

            requireView().findViewById<TextView>(ViewIds.fadeInValueText).apply {
                text = getString(
                    NameRes.edit_track_fade_seconds,
                    TimeUtils.msToSeconds(effect.fadeEffect.fadeInDurationMs).toFloat()
                )
            }
            requireView().findViewById<TextView>(ViewIds.fadeOutValueText).apply {
                text = getString(
                    NameRes.edit_track_fade_seconds,
                    TimeUtils.msToSeconds(effect.fadeEffect.fadeOutDurationMs).toFloat()
                )
            }
        }

        // Listeners are attached after the initial progress is set, so those starting values are
        // not sent back to the view model.
        requireView().findViewById<SeekBar>(ViewIds.fadeInSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBarChangeAdapter() {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // These listeners do not check fromUser, so programmatic progress changes
                    // reach the view model as well as drags.
                    viewModel.setEffectStartOffset(progress)
                }
            })
        }
        requireView().findViewById<SeekBar>(ViewIds.fadeOutSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBarChangeAdapter() {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    viewModel.setEffectTrimOffset(progress)
                }
            })
        }
        requireView().findViewById<SeekBar>(ViewIds.volumeSeekBar).apply {
            setOnSeekBarChangeListener(object : SeekBarChangeAdapter() {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress 0..100 becomes a volume fraction, e.g. 40 gives 0.4.
                    viewModel.setEffectVolume(progress / 100f)
                }
            })
        }
    }

    private fun onEffectChanged(effect: EditorMusicEffect) {
        requireView().findViewById<TextView>(ViewIds.trackTitleText).text = effect.sourceTitle

        // The range is taken from the effect only until the trimmer reports ready; later effects
        // leave its range as it is.
        if (!requireView().findViewById<MediaTrimmerContainerView>(ViewIds.trimmerContainer).isReady) {
            setTrimmerRange(effect)
        }

        // The player reloads only when the play URI or the equalizer filter graph differs from the
        // last effect. With no earlier effect both sides compare against null, so it reloads
        // unless the effect's URI and filter graph are both null.
        val sameEffect =
            currentEffect?.playUri == effect.playUri && currentEffect?.equalizerEffect?.filterGraph == effect.equalizerEffect?.filterGraph
        if (!sameEffect) {
            applyEffectToPlayer(effect)
        }
        // The waveform is passed on only once the effect carries it.
        if (effect.waveData != null) {
            setTrimmerWaveData(effect)
        }
        currentEffect = effect
    }

    private fun applyEffectToPlayer(effect: EditorMusicEffect) {
        // Paused first; release runs only if the player still reports playing after the pause.
        viewModel.getEditMusicPlayer().pause()
        if (viewModel.getEditMusicPlayer().isPlaying()) {
            viewModel.getEditMusicPlayer().release()
        }
        viewModel.getEditMusicPlayer().load(requireContext().applicationContext, effect)

        val trimmerView = requireView().findViewById<MediaTrimmerContainerView>(
            ViewIds.trimmerContainer
        )
        // When the trimmer is ready, its current range and cursor position are sent to the view
        // model again after the reload.
        if (trimmerView.isReady) {
            viewModel.setTrimRange(trimmerView.rangePositionsProgress)
            viewModel.setPlaybackProgress(trimmerView.playerPositionProgress)
        }

        viewModel.getEditMusicPlayer().start()
    }

    private fun updateTrimmerPosition(range: LongRange) {
        val trimmerView = requireView().findViewById<MediaTrimmerContainerView>(
            ViewIds.trimmerContainer
        )
        // Mode 1 shows the range start, mode 2 the range end
        val position = when (trimmerView.mode) {
            1 -> formatTimestamp(range.first)
            2 -> formatTimestamp(range.last)
            else -> null
        }

        // The position label is placed at the duration text's height, measured from the trimmer's
        // top; modes other than 1 and 2 pass null text.
        val yPosition = requireView().findViewById<TextView>(
            ViewIds.trackDurationText
        ).y - trimmerView.y
        trimmerView.setTrimmerPositionCoordinates(yPosition)
        trimmerView.setTrimmerPositionText(position)
    }

    private fun setTrimmerRange(effect: EditorMusicEffect) {
        val trimmer = requireView().findViewById<MediaTrimmerContainerView>(
            ViewIds.trimmerContainer
        )
        val startMs = effect.startOnSourceMs
        val endMs = effect.startOnSourceMs + effect.normalSpeedEffectDurationMs
        // Milliseconds become fractions of the source length, e.g. start 5000 with 10000 ms
        // duration on a 40000 ms source gives 0.125..0.375. A zero source duration yields NaN or
        // infinity.
        val rangeValues = Range<Float>(
            startMs.toFloat() / effect.sourceDurationMs,
            endMs.toFloat() / effect.sourceDurationMs
        )

        trimmer.setRangeRatios(viewModel.getMinDurationFraction(), rangeValues)
    }

    private fun setTrimmerWaveData(effect: EditorMusicEffect) {
        val trimmer = requireView().findViewById<MediaTrimmerContainerView>(
            ViewIds.trimmerContainer
        )
        // The !! holds because the only caller checks waveData for null first.
        trimmer.setWaveformData(effect.waveData!!, effect.sourceDurationMs)
    }

    private val trimmerChangeListener = object : MediaTrimmerView.TrimmerChangeListener {
        override fun onRangeChanged(contentRange: Range<Float>, fromUser: Boolean) {
            // Range changes go to the view model whether they come from the user or not.
            viewModel.setTrimRange(contentRange)
        }

        // Pressing either handle pauses the player and releasing either handle restarts it.
        override fun onRightPointerDown() {
            viewModel.getEditMusicPlayer().pause()
        }

        override fun onLeftPointerUp() {
            viewModel.getEditMusicPlayer().start()
        }

        override fun onLeftPointerDown() {
            viewModel.getEditMusicPlayer().pause()
        }

        override fun onRightPointerUp() {
            viewModel.getEditMusicPlayer().start()
        }
    }

    private fun setSeekMaxFromDuration(playbackDuration: Long) {
        requireView().findViewById<SeekBar>(ViewIds.fadeInSeekBar).max =
            (playbackDuration / 2).toInt()
        requireView().findViewById<SeekBar>(ViewIds.fadeOutSeekBar).max =
            (playbackDuration / 2).toInt()
    }

    private fun formatTimestamp(timeMs: Long): String =
        viewModel.getTrimmerDurationFormatter().format(timeMs)

    private fun expandBottomSheet(dialog: Dialog, @Suppress("UNUSED_PARAMETER") di: DialogInterface) {
        // Nothing happens if the sheet view is missing; otherwise the sheet can no longer be
        // dragged away.
        dialog.findViewById<View>(ViewIds.design_bottom_sheet)
            ?.let { BottomSheetBehavior.from(it) }
            ?.isHideable = false
    }


    /**
     * Pressing the cursor pauses the player, moving it updates the playback progress, releasing it
     * resumes; onCursorProgress seeks the player.
     */
    private val trimmerCursorListener = object : MediaTrimmerView.CursorChangeListener {
        override fun onCursorProgress(progress: Float) {
            viewModel.seekMusicPlayer(progress)
        }

        override fun onCursorDown() {
            viewModel.getEditMusicPlayer().pause()
        }

        override fun onCursorMoved(progress: Float) {
            viewModel.setPlaybackProgress(progress)
        }

        override fun onCursorUp() {
            viewModel.getEditMusicPlayer().start()
        }
    }
}
