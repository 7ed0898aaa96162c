/*
 * Restores the last recorded session as a stack of camera, trimmer and editor fragments, persists
 * the screen the flow was entered from, and stores music effects built from camera recordings.
 * loadLastSession first waits for a pending entry-point save. It then reads the entry point from
 * the session params file, turns each popped session into at most one fragment and posts the stack
 * through LiveData. Most writes run in a coroutine on the default dispatcher, so callers return
 * before the file changes. The entry point is kept both in memory and in that file, and writers
 * refresh the matching provider afterwards.
 */
package app.draft

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.editor.EditorScreen
import app.editor.isDrafts
import app.editor2.EffectParamsMapper
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.media.VideoDetails
import app.media.gallery.CacheFileProvider
import app.media.gallery.DraftManager
import app.media.gallery.Session
import app.media.gallery.SessionType
import app.media.isUriAvailable
import app.media2.ViewMode
import app.render.AppDispatchers
import com.fenriro.sdk.cameraui.session.CameraSessionType
import app.session.SessionController
import app.timeline.TimelineEffect
import app.transitions.VideoTrimmerFragment
import app.ui.BaseFragment
import app.ui.Event
import app.galdenor.session.AspectSettingsViewModel
import app.galdenor.session.MusicEffectsViewModel
import camera.RecordingSession
import camera.viewmodel.CameraFragment
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.EditorArgs
import editor.EditorFragment
import java.util.Stack
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import video.hasPipAppliedRange
import video.toRecordRange

class SessionManager(
    private val cameraSessionHelper: RecordingSession,
    private val sessionParamsProvider: CacheFileProvider,
    private val editorSessionProvider: MusicEffectsViewModel,
    private val videoTrimmerSessionProvider: AspectSettingsViewModel,
    private val cameraSessionProvider: SessionController,
    private val editorSessionHelper: EditorApi,
    private val context: Context,
    private val draftManager: DraftManager
) {

    /**
     * Each restore is wrapped in an Event and posted with postValue, because it is produced on a
     * background thread.
     */
    private val sessionLiveData = MutableLiveData<Event<SessionRestoreState>>()
    /**
     * All background work from this class runs in this scope, including restores, entry-point
     * saves and music-effect writes.
     */
    private val scope = CoroutineScope(AppDispatchers.defaultDispatcher)

    /**
     * This is the in-memory copy of the entry point. Setters change it at once, and
     * loadLastSession replaces it with the value read from the file.
     */
    private var entryPoint = EditorScreen.defaultScreen()

    /**
     * Only the most recent save is kept here. loadLastSession joins it so the restore reads the
     * file after that write.
     */
    private var saveEntryPointJob: Job? = null

    fun getSessionLiveData(): LiveData<Event<SessionRestoreState>> = sessionLiveData

    /**
     * This reads the in-memory value, so it reflects saveEntryPoint immediately, even before the
     * file write finishes.
     */
    val isDrafts get() = entryPoint.isDrafts

    /**
     * The flag is volatile, so a change made on one thread is seen by reads on any other thread.
     */
    @Volatile
    private var sessionActive = true

    fun isSessionActive(): Boolean = sessionActive

    fun setSessionActive(active: Boolean) {
        sessionActive = active
    }

    /**
     * Effects are laid end to end: each trackOffset is the sum of the earlier effectDurationMs
     * values. For durations 1500 and 700, this gives offsets 0 and 1500.
     */
    private fun toEffects(trackInfos: List<TrackInfo>): List<TimelineEffect> {
        val effects = ArrayList<TimelineEffect>(trackInfos.size)
        var offset = 0L
        for (trackInfo in trackInfos) {
            val effect = editorSessionHelper.createTrackMediaSource(
                trackData = trackInfo.trackData,
                startOffsetMs = trackInfo.startOffsetMs,
                startOffsetMsOnSource = trackInfo.startOffsetMsOnSource,
                durationMs = trackInfo.durationMs,
                trackOffset = offset
            )
            // The offset advances by the duration the created effect reports, not by
            // trackInfo.durationMs.
            offset += effect.effectDurationMs
            effects.add(effect)
        }
        return effects
    }

    /**
     * Only camera ranges produce entries, and the result is empty when there is no audio track.
     */
    private fun buildTrackInfos(
        recordRanges: List<VideoRecordRange>,
        audioTrackData: TrackData?
    ): List<TrackInfo> {
        if (audioTrackData == null) return emptyList()

        // Adjacent camera ranges are merged into one segment; the second value is the offset on the source track
        val ranges = ArrayList<Pair<LongRange, Long>>()
        var offset = 0L
        recordRanges.forEach { range ->
            if (range.isCameraRange()) {
                // A segment is extended only when it ends exactly at the current offset. A
                // zero-length non-camera range in between does not move the offset, so the next
                // camera range still merges.
                if (ranges.lastOrNull()?.first?.last == offset) {
                    ranges[ranges.lastIndex] = Pair(
                        ranges.last().first.first..(ranges.last().first.last + range.getPlaybackDuration()),
                        ranges.last().second
                    )
                } else {
                    // A new segment starts at the current timeline offset, and its source offset
                    // is the sum of the earlier segment lengths. For getPlaybackDuration() values camera 1000,
                    // camera 500, other 2000, camera 700, this gives 0..1500 (source 0) and
                    // 3500..4200 (source 1500).
                    ranges.add(
                        Pair(
                            offset..(offset + range.getPlaybackDuration()),
                            (ranges.lastOrNull()?.second ?: 0L) + (ranges.lastOrNull()?.first?.last
                                ?.minus(ranges.lastOrNull()?.first?.first ?: 0L) ?: 0L)
                        )
                    )
                }
            }
            // The offset grows for every range, camera or not, so non-camera ranges leave gaps
            // between segments on the timeline.
            offset += range.getPlaybackDuration()
        }
        // Each segment gets its own copy of the audio track with a new random UUID. In the earlier
        // example, segment 3500..4200 gives startOffsetMs 3500, startOffsetMsOnSource 1500 and
        // durationMs 700.
        return ranges.map { range ->
            val musicTrack = audioTrackData.copy(UUID.randomUUID())
            TrackInfo(
                trackData = musicTrack,
                startOffsetMs = range.first.first,
                startOffsetMsOnSource = range.second,
                durationMs = range.first.last - range.first.first
            )
        }
    }

    /**
     * When the file holds no entry point, the default is written first, so later reads find a
     * value. The editor provider is refreshed before the default is returned.
     */
    private fun loadEntryPoint(): EditorScreen {
        val entryPointId = SessionJsonSerializer.getEntryPoint(sessionParamsProvider.file)
        return if (entryPointId != null) {
            EditorScreen.fromString(entryPointId)
        } else {
            SessionJsonSerializer.setEntryPoint(
                sessionParamsProvider.file,
                EditorScreen.defaultScreen().toString()
            )
            editorSessionProvider.refresh()
            EditorScreen.defaultScreen()
        }
    }

    /**
     * Records whose URI is unavailable, or whose toRecordRange gives null, are dropped. The rest
     * keep their order.
     */
    private fun getSessionRanges(session: Session): List<VideoRecordRange> {
        val ranges = mutableListOf<VideoRecordRange>()
        for (video in session.videoRecords) {
            val range = if (video.isUriAvailable(context)) video.toRecordRange() else null
            if (range != null) {
                ranges.add(range)
            }
        }
        return ranges
    }

    /**
     * A null track does nothing. Otherwise a single effect starts at 0 and spans the summed
     * duration of all videos.
     */
    fun addCameraTrackToMusicEffects(videos: List<VideoDetails>, track: TrackData?) {
        if (track != null) scope.launch {
            SessionJsonSerializer.setMusicEffectsFromBuilder(sessionParamsProvider.file) {
                val durationMs = videos.sumOf { it.durationMs }
                val trackMediaSource = editorSessionHelper.createTrackMediaSource(
                    trackData = track,
                    startOffsetMs = 0,
                    startOffsetMsOnSource = 0,
                    durationMs = durationMs,
                    trackOffset = 0
                )
                EffectParamsMapper.toMusicParams(listOf(trackMediaSource))
            }
        }
    }

    /**
     * Unlike addCameraTrackToMusicEffects, a null track still launches the write, and
     * buildTrackInfos then passes an empty effect list to the builder.
     */
    fun addTrimmedCameraTrackToMusicEffects(
        recordRanges: List<VideoRecordRange>,
        track: TrackData?
    ) {
        scope.launch {
            SessionJsonSerializer.setMusicEffectsFromBuilder(
                sessionParamsProvider.file
            ) {
                val trackInfos = buildTrackInfos(recordRanges, track)
                val effects = toEffects(trackInfos)
                EffectParamsMapper.toMusicParams(effects)
            }
        }
    }

    /**
     * A drafts entry point never yields a camera fragment. A session with no video records yields
     * one only when the entry point is CAMERA and earlier fragments were already built.
     */
    private fun createCameraFragment(
        entryPoint: EditorScreen,
        isEmptyVideoRecords: Boolean,
        isEmptyFragments: Boolean,
        musicTrack: TrackData?
    ) = when {
        entryPoint.isDrafts -> {
            null
        }

        isEmptyVideoRecords -> {
            if (!isEmptyFragments && entryPoint == EditorScreen.CAMERA) {
                // The provider is refreshed before the fragment is created in both branches that
                // return a camera fragment.
                cameraSessionProvider.refresh()
                CameraFragment.newInstance(
                    audioTrackData = musicTrack,
                    pictureInPictureConfig = null,
                    sessionType = CameraSessionType.RESTORED_SESSION
                )
            } else {
                null
            }
        }

        else -> {
            cameraSessionProvider.refresh()
            CameraFragment.newInstance(
                audioTrackData = musicTrack,
                pictureInPictureConfig = null,
                sessionType = CameraSessionType.RESTORED_SESSION
            )
        }
    }

    /**
     * Returns null when no ranges survived filtering. In drafts mode the current draft is switched
     * to its parent only around the parent-params load, so afterwards the current draft is the
     * same as before.
     */
    private fun createEditorFragment(
        ranges: List<VideoRecordRange>,
        isDrafts: Boolean
    ): BaseFragment? {
        if (ranges.isEmpty()) return null
        editorSessionProvider.refresh()
        // Load parent session params
        if (isDrafts) {
            val draft = draftManager.currentDraftFlow.value
            draft.parent?.let { parent ->
                draftManager.setCurrentDraft(parent)
                editorSessionProvider.loadParentSessionParams(sessionParamsProvider.file)
                draftManager.setCurrentDraft(draft)
            }
        }
        val videoRanges = VideoRangeList(ranges)
        // The PiP flag is derived from the ranges themselves rather than stored with the session.
        val args = EditorArgs(videoRanges = videoRanges, pipApplied = videoRanges.hasPipAppliedRange())
        return EditorFragment.newInstance(args, sessionWasRestored = true)
    }

    private fun createTrimmerFragment(
        ranges: List<VideoRecordRange>,
        musicTrack: TrackData?,
        hasFragments: Boolean,
        isDrafts: Boolean
    ) = when {
        ranges.isEmpty() -> null
        // In drafts mode a trimmer is skipped once any fragment has already been built.
        hasFragments && isDrafts -> null

        else -> {
            videoTrimmerSessionProvider.refresh()
            VideoTrimmerFragment.newInstance(
                videoRangeList = VideoRangeList(ranges),
                musicTrack = musicTrack,
                sessionWasRestored = true
            )
        }
    }

    /**
     * This is null-safe: a null range counts as non-camera.
     */
    private fun VideoRecordRange?.isCameraRange() = this?.type == ViewMode.CAMERA

    /**
     * The input stack is emptied by popping. Choices depend on the fragments built so far, so the
     * order of sessions changes the result. The last session popped ends up on top of the returned
     * stack.
     */
    private fun buildFragmentStack(
        sessions: Stack<Session>,
        entryPoint: EditorScreen
    ): Stack<BaseFragment> {
        val fragments = Stack<BaseFragment>()
        while (sessions.isNotEmpty()) {
            val session = sessions.pop()
            when (session.type) {
                SessionType.EDITOR -> {
                    val ranges = getSessionRanges(session)
                    createEditorFragment(ranges, entryPoint.isDrafts)
                }

                SessionType.TRIMMER -> {
                    val ranges = getSessionRanges(session)
                    val musicTrack = session.musicTrack
                    createTrimmerFragment(ranges, musicTrack, fragments.isNotEmpty(), entryPoint.isDrafts)
                }

                SessionType.CAMERA -> {
                    val musicTrack = session.musicTrack
                    createCameraFragment(entryPoint, session.videoRecords.isEmpty(), fragments.isEmpty(), musicTrack)
                }
            }?.let {
                fragments.push(it)
            }
        }
        return fragments
    }

    /**
     * Unlike saveEntryPoint, this writes on the caller's thread and is not stored in
     * saveEntryPointJob.
     */
    fun setDraftsEntryPoint() {
        entryPoint = EditorScreen.DRAFTS
        SessionJsonSerializer.setEntryPoint(sessionParamsProvider.file, entryPoint.toString())
        editorSessionProvider.refresh()
    }

    fun loadLastSession(forceRestore: Boolean) {
        // The job is captured before launching, so only a save started before this call is
        // awaited.
        val pendingSave = saveEntryPointJob
        scope.launch {
            pendingSave?.join()
            entryPoint = loadEntryPoint()
            // getChunks supplies the Stack<Session> that buildFragmentStack consumes.
            val fragments = buildFragmentStack(cameraSessionHelper.getChunks(), entryPoint)
            sessionLiveData.postValue(Event(
                SessionRestoreState(
                    session = fragments,
                    forceRestore = forceRestore,
                    entryPoint = entryPoint
                )
            ))
        }
    }

    /**
     * The in-memory value changes before the write starts. The job reference is replaced, so only
     * this latest save is awaited by loadLastSession.
     */
    fun saveEntryPoint(entryPoint: EditorScreen) {
        this.entryPoint = entryPoint
        saveEntryPointJob = scope.launch {
            SessionJsonSerializer.setEntryPoint(sessionParamsProvider.file, entryPoint.toString())
            editorSessionProvider.refresh()
        }
    }
}
