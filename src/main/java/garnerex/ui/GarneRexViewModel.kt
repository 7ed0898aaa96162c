/*
 * Drives a browser over remote and local track categories and tracks, with playback and download
 * of the chosen track. Public intent methods only emit a BrowserEvent into actionFlow. A scan over
 * a Stack of GarneRexState passes each event to processAction, which runs side effects such as
 * starting loads, playback or downloads and may return a BrowserAction; reduceState then mutates
 * the stack. The top of the stack is published to typeState on the main thread. Loads and
 * downloads run in viewModelScope coroutines and report back by emitting further events, so state
 * changes go through the same reducer in emission order.
 */
package garnerex.ui

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.garnerex.SourceType
import app.garnerex.ApiException
import app.garnerex.GarneRexState
import app.garnerex.ChosenItem
import app.garnerex.PlaybackControl
import app.garnerex.ContentData
import app.garnerex.FileDownloader
import app.garnerex.Result
import app.garnerex.TrackResult
import app.cache.BoundedLinkedList
import app.license.FenriroLicenseManager as LicenseManager
import app.media.gallery.AudioPlayer
import app.media.gallery.DurationFormatter
import app.media.gallery.SortOrder
import app.media.gallery.TrackValidator
import app.media.gallery.EffectFilter
import app.media.gallery.TrackStore
import app.belnoro.DurationTrackData
import app.belnoro.TrackCategoryRepository
import app.belnoro.TrackSource
import app.ui.Event
import com.fenriro.sdk.garnerex.domain.TrackCategory
import com.fenriro.sdk.core.data.TrackData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Stack

/**
 * remoteTrackLoader serves category screens, paging and their searches, localTrackLoader serves
 * the EmptyData screen, and garneRexConfig picks which of the two the first screen uses.
 */
class GarneRexViewModel(
    private val remoteTrackLoader: TrackCategoryRepository,
    private val localTrackLoader: TrackCategoryRepository,
    private val audioPlayer: AudioPlayer,
    private val fileDownloader: FileDownloader,
    private val audioTrackHolder: TrackStore,
    private val connectionManager: PlaybackControl,
    private val trackDataValidator: TrackValidator,
    private val durationFormatter: DurationFormatter,
    private val garneRexConfig: SourceType
) : ViewModel() {

    // Data properties
    private var categoryJob: Job? = null
    /**
     * Kept apart from categoryJob so downloads and loads are cancelled separately, although every
     * category or track load also cancels a running download through cancelDownload.
     */
    private var downloadJob: Job? = null

    /**
     * Posted with true when an OpenLocal event is processed, including the one loadInitialContent
     * emits for a LOCAL config.
     */
    private val loadingEvents = MutableLiveData<Event<Boolean>>()
    /**
     * Playback position pushed by the player's position listener; ResumePlayback restarts from
     * this value.
     */
    private val progressState = MutableLiveData<Long>(0L)

    /**
     * Holds the top of the state stack; it is set only by the actionFlow collector and becomes
     * null once the stack has been emptied.
     */
    private val typeState = MutableLiveData<GarneRexState>()

    // Event channels
    private val delayedProgressEvents = MutableLiveData<Event<Boolean>>()
    /**
     * Last visibility passed to setSearchVisible; it starts true, so the first call emits
     * something only if it passes false.
     */
    private var searchVisible = true

    // LiveData properties
    private val connectionState: LiveData<Boolean> = connectionManager.observePlaying().asLiveData()
    /**
     * Exposed unchanged through getCurrentTrack; ClearTrack empties the store behind it.
     */
    private val currentTrack: LiveData<TrackData?> = audioTrackHolder.getTrackLiveData()
    /**
     * The last events seen by the reducer, bounded to 10 entries; RetryLoad reads and trims it to
     * pick the event to replay.
     */
    private val actionHistory = BoundedLinkedList<BrowserEvent>(10)

    /**
     * Queries pushed by PerformSearchEvent; the collector started in init debounces them, so only
     * the last query before a 200 ms pause starts a load.
     */
    private val searchFlow = MutableSharedFlow<String>(replay = 1)

    // Every event is reduced against the state stack off the main thread; the top of the stack is published
    private val actionFlow = MutableSharedFlow<BrowserEvent>(replay = 1, extraBufferCapacity = 1).apply {
        // scan emits its seed first, so the initial state is published before any event.
        // reduceState mutates this same Stack object in place, and it is re-emitted after each
        // event.
        val stateFlow = scan(createInitialStack()) { previousStack, action ->
            if (previousStack.empty()) {
                // Once Dismiss has popped the last state the stack stays empty: every later event
                // returns here unprocessed, is not recorded in actionHistory, and null is
                // published.
                return@scan previousStack
            }
            // Recorded before processing, so a RetryLoad event is itself part of the history it
            // trims.
            actionHistory.add(action)
            // processAction sees the current top and runs side effects; a null result leaves the
            // stack untouched.
            val reducerAction = processAction(previousStack.peek(), action)
            if (reducerAction != null) reduceState(previousStack, reducerAction) else previousStack
        }.map { stack -> if (!stack.empty()) stack.peek() else null }
            .flowOn(Dispatchers.IO)
        // Main.immediate lets typeState be set directly rather than posted, while flowOn keeps the
        // reduction on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            stateFlow.collect { state -> typeState.value = state }
        }
    }

    // Initialization
    init {
        // Init is recorded here rather than emitted, because emitting it would run
        // loadInitialContent a second time; RetryLoad can still find it as a restartable event.
        actionHistory.add(BrowserEvent.Init)
        loadInitialContent()
        audioPlayer.setPositionListener { position -> progressState.value = position }

        viewModelScope.launch {
            // The screen type is read from the published state when the debounced query arrives,
            // not when it was typed.
            searchFlow
                .debounce(DEBOUNCE_MS)
                .collect { query ->
                    when (val contentData = typeState.value?.contentData) {
                        is ContentData.CategoriesData -> loadCategories(contentData.category, query, remoteTrackLoader)
                        is ContentData.TracksData -> loadTracks(query, contentData.category, remoteTrackLoader)
                        is ContentData.EmptyData -> loadTracks(query, trackLoader = localTrackLoader)
                        // Before any state has been published, the query is dropped.
                        null -> Unit
                    }
                }
        }

        // Local changes only trigger a reload while the EmptyData screen is shown; processAction
        // checks the screen again against the stack top before loading.
        localTrackLoader.observeNewData {
            if (typeState.value?.contentData is ContentData.EmptyData) {
                actionFlow.tryEmit(BrowserEvent.LocalTracksUpdated)
            }
            true
        }
        // Started here and stopped in onCleared.
        connectionManager.start()
    }

    // Initial state
    private fun createInitialStack(): Stack<GarneRexState> {
        // Uses the same isLoading test as loadInitialContent, so the first screen type matches the
        // load started in init: categories while the remote loader reports loading, otherwise a
        // track list, and EmptyData for LOCAL.
        val initialData = when (garneRexConfig) {
            SourceType.REMOTE_LOCAL, SourceType.REMOTE -> {
                if (remoteTrackLoader.isLoading()) {
                    ContentData.CategoriesData(null)
                } else {
                    ContentData.TracksData(null)
                }
            }

            SourceType.LOCAL -> {
                ContentData.EmptyData
            }
        }
        val stack = Stack<GarneRexState>()
        stack.add(
            GarneRexState(
                loadingStatus = TrackResult.InProgress(false),
                contentData = initialData,
                query = "",
                selectedTrack = null,
                downloadedTrack = null,
                lastChosenItem = null
            )
        )
        return stack
    }

    // State machine
    private fun reduceState(current: Stack<GarneRexState>, action: BrowserAction): Stack<GarneRexState> {
        // Applies one BrowserAction by mutating the given stack in place, and returns that same
        // object, even when Dismiss has emptied it.
        when (action) {
            is BrowserAction.Refresh -> {
                // Refresh shows an empty local screen with an empty successful result; the status
                // from the local reload started in processAction later replaces it.
                val newState = GarneRexState(
                    loadingStatus = TrackResult.Success(emptyList()),
                    contentData = ContentData.EmptyData,
                    query = "",
                    selectedTrack = null,
                    downloadedTrack = null,
                    lastChosenItem = null
                )
                // In a LOCAL config the top is replaced, so retries do not grow the stack; for
                // remote configs the empty screen is pushed over the current one, and Back returns
                // to that one.
                if (garneRexConfig == SourceType.LOCAL) {
                    current.pop()
                }
                current.push(newState)
            }

            is BrowserAction.OpenCategory -> applyCategoryOpened(action, current)

            is BrowserAction.Dismiss -> {
                // Navigate back
                current.pop()
                // Going back into a category re-emits OpenCategoryEvent with replaceExisting,
                // which reloads the category and swaps the revealed state for a fresh InProgress
                // one. A root screen, whose category is null, keeps its old result.
                if (!current.isEmpty()) {
                    val lastState = current.peek()
                    when (val contentData = lastState.contentData) {
                        is ContentData.CategoriesData -> {
                            contentData.category?.let { cat ->
                                emitCategoryOpen(ChosenItem.CategoryItem(cat))
                            }
                        }
                        is ContentData.TracksData -> {
                            contentData.category?.let { cat ->
                                emitCategoryOpen(ChosenItem.CategoryItem(cat))
                            }
                        }
                        is ContentData.EmptyData -> { }
                    }
                }
            }

            is BrowserAction.LoadMoreTracks -> applyTracksLoaded(action, current)
            is BrowserAction.PerformSearch -> applyFilter(action, current)
            is BrowserAction.SetLoadingStatus -> applyTracksUpdated(action, current)
            is BrowserAction.SetSelectedTrack -> applyTrackUpdated(action, current)
            is BrowserAction.StartDownloadingTrack -> downloadTrack(action, current)
            is BrowserAction.FinishDownloadingTrack -> applyPlayingTrack(action, current)
            is BrowserAction.RetryLastOperation -> applyLoadingState(action, current)
        }
        return current
    }

    /**
     * Runs the side effects of one event against the current top state. It maps the event to the
     * BrowserAction the reducer applies, or to null when only side effects are needed. It runs on
     * Dispatchers.IO inside the scan, which is why LiveData is updated here with postValue. Loads
     * started here report back later as new events.
     */
    private fun processAction(state: GarneRexState, action: BrowserEvent): BrowserAction? {
        return when (action) {
            is BrowserEvent.Init -> {
                loadInitialContent()
                null
            }

            is BrowserEvent.OpenLocal -> {
                loadingEvents.postValue(Event(true))
                null
            }

            is BrowserEvent.Retry -> {
                // Retry reloads the local list, and Refresh shows the empty local screen that list
                // lands on.
                loadTracks("", trackLoader = localTrackLoader)
                BrowserAction.Refresh
            }

            is BrowserEvent.OpenCategoryEvent -> {
                val category = action.data.trackCategory
                // category.isNotTracks() decides whether subcategories or a track list are loaded;
                // applyCategoryOpened makes the same choice for the pushed state.
                if (category.isNotTracks()) {
                    loadCategories(category, state.query, remoteTrackLoader)
                } else {
                    loadTracks(state.query, category, remoteTrackLoader)
                }
                BrowserAction.OpenCategory(action.data, action.replaceExisting)
            }

            is BrowserEvent.Pause -> {
                // Pauses and resets the player and clears the selection, so no list item stays
                // marked as playing.
                audioPlayer.pause()
                audioPlayer.reset()
                BrowserAction.SetSelectedTrack(null)
            }

            is BrowserEvent.Back -> {
                // Back pauses without clearing the selection, and drops any running download
                // before the stack is popped.
                audioPlayer.pause()
                cancelDownload()
                BrowserAction.Dismiss
            }

            is BrowserEvent.LoadMore -> {
                // Category and query come from the published state, while the loaded list comes
                // from the state passed in.
                val tracksData = getTypeState().value?.contentData as? ContentData.TracksData
                val query = getTypeState().value?.query ?: ""
                // Only a loaded list (TrackResult.Success) pages on; a tap while a page or a list is
                // still loading is ignored.
                val loaded = state.loadingStatus as? TrackResult.Success ?: return null
                // The offset is the number already loaded: with 20 tracks shown, the next page is
                // requested from offset 20. LoadMoreTracks turns the status into SuccessLoadMore,
                // so a second LoadMore before the page arrives fails the Success check above.
                loadTracks(query, tracksData?.category, remoteTrackLoader, loaded.trackList.size)
                BrowserAction.LoadMoreTracks(tracksData?.category, loaded)
            }

            is BrowserEvent.PerformSearchEvent -> {
                // The debounced collector starts the load; the action only records the query in
                // the top state.
                searchFlow.tryEmit(action.query)
                BrowserAction.PerformSearch(action.query)
            }

            is BrowserEvent.SetLoadingStatusEvent -> {
                BrowserAction.SetLoadingStatus(action.status)
            }

            is BrowserEvent.TogglePlayback -> {
                // The same track stops playback, another one starts from the beginning
                val playingTrack = if (state.selectedTrack == action.track) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    null
                } else {
                    audioPlayer.setSource(action.track.uri)
                    audioPlayer.playFrom(true, 0L)
                    action.track
                }
                BrowserAction.SetSelectedTrack(playingTrack)
            }

            is BrowserEvent.PausePlayback -> {
                audioPlayer.pause()
                null
            }

            is BrowserEvent.ResumePlayback -> {
                // Resumes from the last position the listener reported, or from 0 if none has
                // arrived.
                audioPlayer.playFrom(true, progressState.value ?: 0L)
                null
            }

            is BrowserEvent.StartDownloadingTrackEvent -> {
                // The download runs in the background while the action marks the matching list
                // item as downloading.
                downloadTrackInternal(action.track, action.prefix)
                BrowserAction.StartDownloadingTrack(action.track)
            }

            is BrowserEvent.ApplyTrack -> {
                // ApplyTrack comes either from a finished download or straight from applyTrack; in
                // both cases any running download is cancelled before the track is stored.
                cancelDownload()
                BrowserAction.FinishDownloadingTrack(action.track)
            }

            is BrowserEvent.LocalTracksUpdated -> {
                // Checked again because the event may be processed after the screen has already
                // changed.
                if (state.contentData is ContentData.EmptyData) {
                    loadTracks(state.query, trackLoader = localTrackLoader)
                }
                null
            }

            is BrowserEvent.RetryLoad -> {
                // Drops the history back to the last event that started loading and replays it
                val restartable = listOf(
                    BrowserEvent.Init::class,
                    BrowserEvent.OpenCategoryEvent::class,
                    BrowserEvent.StartDownloadingTrackEvent::class
                )
                // Walks back to the most recent Init, OpenCategoryEvent or
                // StartDownloadingTrackEvent, falling back to Init. That event and everything
                // after it are dropped from the history, and re-emitting it adds it back once the
                // reducer processes it. Example: history [Init, OpenCategoryEvent, LoadMore,
                // RetryLoad] gives size 4 and lastEventIndex 1, so removeCount is 3 and only
                // Init remains.
                val lastEvent = actionHistory.lastOrNull { restartable.contains(it::class) } ?: BrowserEvent.Init
                val lastEventIndex = actionHistory.lastIndexOf(lastEvent)
                // An Init already pushed out of the bounded history gives -1: everything is dropped.
                val removeCount = actionHistory.size - maxOf(lastEventIndex, 0)
                for (i in 0 until removeCount) {
                    actionHistory.removeLast()
                }
                // A category open replayed over that category's own screen swaps it instead of
                // pushing a second copy.
                val onTop = (state.contentData as? ContentData.TracksData)?.category
                    ?: (state.contentData as? ContentData.CategoriesData)?.category
                if (lastEvent is BrowserEvent.OpenCategoryEvent && lastEvent.data.trackCategory == onTop) {
                    emitCategoryOpen(lastEvent.data)
                } else {
                    // The replayed event is queued behind this one, so RetryLastOperation is
                    // applied first. The replayed load therefore sees an InProgress(true) top and
                    // treats its progress as a retry.
                    actionFlow.tryEmit(lastEvent)
                }
                BrowserAction.RetryLastOperation(lastEvent)
            }

            is BrowserEvent.ClearTrack -> {
                audioTrackHolder.setTrack(null)
                null
            }

            is BrowserEvent.Cancel -> {
                // Cancel serves lost connections and hidden search. Playback stops only when a
                // track is selected, and the returned action always shows a ConnectionError
                // status.
                if (state.selectedTrack != null) {
                    audioPlayer.pause()
                    audioPlayer.reset()
                    delayedProgressEvents.postValue(Event(true))
                }
                BrowserAction.SetLoadingStatus(TrackResult.Error(ApiException.ConnectionError()))
            }

            is BrowserEvent.Resume -> {
                // Only screens that load content are retried; the EmptyData screen is left as it
                // is.
                if (state.contentData != ContentData.EmptyData) {
                    onRetryLoad()
                }
                null
            }
        }
    }

    // Data operations
    private fun loadInitialContent() {
        // Starts the first load. A LOCAL config instead emits OpenLocal, which only posts a
        // loading event.
        when (garneRexConfig) {
            SourceType.REMOTE_LOCAL, SourceType.REMOTE -> {
                if (remoteTrackLoader.isLoading()) {
                    loadCategories(query = "", trackLoader = remoteTrackLoader)
                } else {
                    loadTracks("", trackLoader = remoteTrackLoader)
                }
            }

            SourceType.LOCAL -> {
                actionFlow.tryEmit(BrowserEvent.OpenLocal)
            }
        }
    }

    /**
     * Category and track loads share categoryJob, so a newer load cancels an older one before it
     * can report.
     */
    private fun loadCategories(category: TrackCategory? = null, query: String, trackLoader: TrackCategoryRepository) {
        cancelDownload()
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            // Progress runs as a child of this load: it fires after 300 ms only if the load is
            // still running, and it is cancelled with the load.
            val progressJob = showDelayedProgress(this)
            val result = loadCategoryInternal(category, query, trackLoader)
            progressJob.cancel()
            // Connection errors become Cancel, which also stops playback, rather than an ordinary
            // error status.
            val event = if (result is TrackResult.Error && result.error is ApiException.ConnectionError) {
                BrowserEvent.Cancel
            } else {
                BrowserEvent.SetLoadingStatusEvent(result)
            }
            actionFlow.tryEmit(event)
        }
    }

    private suspend fun loadCategoryInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackCategoryRepository
    ): TrackResult = withContext(Dispatchers.IO) {
        // An empty result also becomes an error: EmptyLibrary when no filter was given,
        // CategoriesNotFound for a search with no hits.
        when (val result = trackLoader.loadCategories(category, filter = filter)) {
            is Result.Success -> {
                val items = result.data.map { ChosenItem.CategoryItem(it) }
                if (items.isNotEmpty()) {
                    TrackResult.Success(items)
                } else {
                    val error = if (filter.isEmpty()) ApiException.EmptyLibrary() else ApiException.CategoriesNotFound()
                    TrackResult.Error(error)
                }
            }

            is Result.Failure -> TrackResult.Error(result.exception)
        }
    }

    private fun loadTracks(
        query: String,
        category: TrackCategory? = null,
        trackLoader: TrackCategoryRepository,
        offset: Int = 0,
        limit: Int = 0
    ) {
        cancelDownload()
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            // A category load needs connectionState to be true; false, or no value yet, ends the
            // load with Cancel before anything is requested.
            if (category != null && connectionState.value != true) {
                actionFlow.tryEmit(BrowserEvent.Cancel)
                return@launch
            }
            // Paging inside a category keeps the current playback and shows no progress
            val progressJob = if (category != null && offset != 0) {
                null
            } else {
                // Every other load first emits Pause, so playback stops and the selection clears
                // before the list is replaced.
                onPause()
                showDelayedProgress(this)
            }
            val result = loadTracksInternal(category, query, trackLoader, offset, limit)
            progressJob?.cancel()
            val event = if (result is TrackResult.Error && result.error is ApiException.ConnectionError) {
                BrowserEvent.Cancel
            } else {
                BrowserEvent.SetLoadingStatusEvent(result)
            }
            actionFlow.tryEmit(event)
        }
    }

    private suspend fun loadTracksInternal(
        category: TrackCategory?,
        filter: String,
        trackLoader: TrackCategoryRepository,
        offset: Int,
        limit: Int
    ): TrackResult = withContext(Dispatchers.IO) {
        // Tracks are always requested with EffectFilter.ALL and SortOrder.DESC, using the offset
        // and limit given by the caller.
        when (val result = trackLoader.loadTracks(category, EffectFilter.ALL, SortOrder.DESC, filter, offset, limit)) {
            is Result.Success -> {
                val items = result.data.map { ChosenItem.TrackItem(it, false, false) }
                // An empty page becomes an error: EmptyCategory without a filter, TracksNotFound
                // with one.
                if (items.isNotEmpty()) {
                    TrackResult.Success(items)
                } else {
                    val error = if (filter.isEmpty()) ApiException.EmptyCategory() else ApiException.TracksNotFound()
                    TrackResult.Error(error)
                }
            }

            is Result.Failure -> TrackResult.Error(result.exception)
        }
    }

    /**
     * The file name joins prefix and title: prefix Rock and title Intro give Rock_Intro, and with
     * no category the empty prefix gives _Intro.
     */
    private fun downloadTrackInternal(track: DurationTrackData, prefix: String) {
        cancelDownload()
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            val fileName = prefix + "_" + track.title
            when (val result = fileDownloader.downloadFile(track.uri, fileName)) {
                is Result.Success -> {
                    // Uri.EMPTY means no file was produced, so the remote track is applied
                    // unchanged and applyPlayingTrack does not keep it as downloaded.
                    val downloadedTrack = if (result.data != Uri.EMPTY) {
                        track.copy(title = fileName, uri = result.data, source = TrackSource.LOCAL)
                    } else {
                        track
                    }
                    actionFlow.tryEmit(BrowserEvent.ApplyTrack(downloadedTrack))
                }

                is Result.Failure -> {
                    val event = if (result.exception is ApiException.ConnectionError) {
                        BrowserEvent.Cancel
                    } else {
                        BrowserEvent.SetLoadingStatusEvent(TrackResult.Error(result.exception))
                    }
                    actionFlow.tryEmit(event)
                }
            }
        }
    }

    /**
     * The delay runs on Dispatchers.IO, and the rest resumes on the load's dispatcher to read
     * typeState. The emitted InProgress keeps the retry flag only if the published status is still
     * a retrying InProgress; any other status gives InProgress(false).
     */
    private fun showDelayedProgress(scope: CoroutineScope): Job = scope.launch {
        withContext(Dispatchers.IO) {
            delay(DEFAULT_DELAY_MS)
        }
        val loadingStatus = typeState.value?.loadingStatus
        val shouldShow = loadingStatus is TrackResult.InProgress && loadingStatus.isRetry
        actionFlow.tryEmit(BrowserEvent.SetLoadingStatusEvent(TrackResult.InProgress(shouldShow)))
    }

    // User intents
    fun requestRetry() {
        // Reloads the local list and shows the empty local screen through processAction.
        actionFlow.tryEmit(BrowserEvent.Retry)
    }

    /**
     * Only changes emit anything: becoming visible retries the load through Resume, and becoming
     * hidden cancels with a ConnectionError status.
     */
    fun setSearchVisible(visible: Boolean) {
        when {
            visible && !searchVisible -> actionFlow.tryEmit(BrowserEvent.Resume)
            !visible && searchVisible -> actionFlow.tryEmit(BrowserEvent.Cancel)
        }
        searchVisible = visible
    }

    /**
     * Passes no replaceExisting argument, unlike emitCategoryOpen, which passes true to reload a
     * screen in place.
     */
    fun onCategorySelected(data: ChosenItem.CategoryItem) {
        actionFlow.tryEmit(BrowserEvent.OpenCategoryEvent(data))
    }

    /**
     * processAction ignores this unless the current list has finished loading.
     */
    fun onLoadMore() {
        actionFlow.tryEmit(BrowserEvent.LoadMore)
    }

    fun pausePlayback() {
        actionFlow.tryEmit(BrowserEvent.PausePlayback)
    }

    fun resumePlayback() {
        actionFlow.tryEmit(BrowserEvent.ResumePlayback)
    }

    fun onRetryLoad() {
        actionFlow.tryEmit(BrowserEvent.RetryLoad)
    }

    /**
     * Seeks on the player directly, without going through the reducer, so the state is unchanged.
     */
    fun seekTo(position: Long) {
        audioPlayer.seekTo(position)
    }

    /**
     * Also emitted by loadTracks before any load that is not paging inside a category.
     */
    fun onPause() {
        actionFlow.tryEmit(BrowserEvent.Pause)
    }

    /**
     * The prefix is the current category's title, or empty when the shown list has no category.
     */
    fun onTrackSet(trackData: ChosenItem.TrackItem) {
        val tracksData = typeState.value?.contentData as? ContentData.TracksData
        val prefix = tracksData?.category?.title ?: ""
        actionFlow.tryEmit(BrowserEvent.StartDownloadingTrackEvent(trackData.track, prefix))
    }

    fun onBack() {
        actionFlow.tryEmit(BrowserEvent.Back)
    }

    fun onOpenLocal() {
        actionFlow.tryEmit(BrowserEvent.OpenLocal)
    }

    fun onClearTrack() {
        actionFlow.tryEmit(BrowserEvent.ClearTrack)
    }

    /**
     * Applies a track without downloading it; the state keeps it as downloaded only if its source
     * is LOCAL.
     */
    fun applyTrack(trackData: ChosenItem.TrackItem) {
        actionFlow.tryEmit(BrowserEvent.ApplyTrack(trackData.track))
    }

    fun onSearchQueryChanged(query: String) {
        actionFlow.tryEmit(BrowserEvent.PerformSearchEvent(query))
    }

    /**
     * DEBOUNCE_MS is the search pause before a load starts, and DEFAULT_DELAY_MS is how long a
     * load runs before progress is shown.
     */
    companion object {
        private const val DEBOUNCE_MS = 200L
        private const val DEFAULT_DELAY_MS = 300L
    }

    // LiveData getters
    fun getCurrentTrack(): LiveData<TrackData?> = currentTrack
    fun getLoadingEvents(): LiveData<Event<Boolean>> = loadingEvents
    fun getConfig(): SourceType = garneRexConfig
    fun getConnectionState(): LiveData<Boolean> = connectionState
    fun getDelayedProgressEvents(): LiveData<Event<Boolean>> = delayedProgressEvents
    fun getTypeState(): LiveData<GarneRexState> = typeState
    fun getDurationFormatter(): DurationFormatter = durationFormatter
    fun isFeatureEnabled(): Boolean = LicenseManager.licenseInfo.supportsGarneRex
    fun getTrackDataValidator(): TrackValidator = trackDataValidator
    fun getProgress(): LiveData<Long> = progressState

    // State management helpers
    private fun applyCategoryOpened(action: BrowserAction.OpenCategory, stack: Stack<GarneRexState>) {
        // Picks subcategories or a track list with the same isNotTracks test processAction used to
        // start the load.
        val category = action.data.trackCategory
        val content = if (category.isNotTracks()) {
            ContentData.CategoriesData(category)
        } else {
            ContentData.TracksData(category)
        }
        val loadingStatus = stack.peek().loadingStatus
        // A retry in progress carries over to the new screen, so its delayed progress is also
        // shown as a retry.
        val isRetry = loadingStatus is TrackResult.InProgress && loadingStatus.isRetry
        // Replacing pops the current screen and keeps its lastChosenItem. A normal open instead
        // records the opened category as lastChosenItem on the screen below and starts the new
        // screen with none.
        val lastChosenItem = if (action.replaceExisting && !stack.isEmpty()) {
            stack.pop().lastChosenItem
        } else {
            val currentState = stack.peek()
            val updatedState = currentState.copy(
                lastChosenItem = ChosenItem.CategoryItem(action.data.trackCategory)
            )
            stack.pop()
            stack.push(updatedState)
            null
        }
        // The new screen starts with an empty query and no selection or download, whatever the
        // screen below had.
        stack.push(
            GarneRexState(
                loadingStatus = TrackResult.InProgress(isRetry),
                contentData = content,
                query = "",
                selectedTrack = null,
                downloadedTrack = null,
                lastChosenItem = lastChosenItem
            )
        )
    }

    private fun applyPlayingTrack(action: BrowserAction.FinishDownloadingTrack, stack: Stack<GarneRexState>) {
        val currentState = stack.peek()
        val track = action.track
        // Only a track stored locally is kept as the downloaded one
        val downloadedTrack = if (track.source == TrackSource.LOCAL) track else null
        val updatedState = currentState.copy(downloadedTrack = downloadedTrack)
        stack.pop()
        stack.push(updatedState)
        // Clears the download flag on every item; filterIsInstance also drops any non-track items
        // from the list.
        transformTracks(stack) { initialList ->
            initialList.filterIsInstance<ChosenItem.TrackItem>().map { it.copy(isDownloading = false) }
        }
    }

    /**
     * Rewrites the item list of the top state. Only Success and SuccessLoadMore carry a list; any
     * other status is kept as it is.
     */
    private fun transformTracks(stack: Stack<GarneRexState>, transform: (List<ChosenItem>) -> List<ChosenItem>) {
        val current = stack.peek()
        val status = when (val current2 = current.loadingStatus) {
            is TrackResult.Success -> TrackResult.Success(transform(current2.trackList))
            is TrackResult.SuccessLoadMore -> TrackResult.SuccessLoadMore(transform(current2.trackList))
            else -> current2
        }
        val updatedState = current.copy(loadingStatus = status)
        stack.pop()
        stack.push(updatedState)
    }

    /**
     * Sets isPlaying only on track items whose id matches the given track; other item kinds pass
     * through unchanged.
     */
    private fun updateTrackSelection(tracks: List<ChosenItem>, updatedTrack: DurationTrackData?): List<ChosenItem> {
        return tracks.map { item ->
            when (item) {
                is ChosenItem.TrackItem -> item.copy(isPlaying = item.track.id == updatedTrack?.id)
                else -> item
            }
        }
    }

    /**
     * Flags only the item whose id matches the track being downloaded and clears the flag on the
     * rest; non-track items are dropped.
     */
    private fun downloadTrack(action: BrowserAction.StartDownloadingTrack, stack: Stack<GarneRexState>) {
        transformTracks(stack) { initialList ->
            initialList.filterIsInstance<ChosenItem.TrackItem>().map {
                it.copy(isDownloading = it.track.id == action.track.id)
            }
        }
    }

    /**
     * replaceExisting true makes the reload swap the top screen instead of pushing another one.
     */
    private fun emitCategoryOpen(data: ChosenItem.CategoryItem) {
        actionFlow.tryEmit(BrowserEvent.OpenCategoryEvent(data, true))
    }

    /**
     * Called before every load and download, so only the most recently started download keeps
     * running.
     */
    private fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
    }

    /**
     * The audio player is not released here; release() has to be called separately.
     */
    override fun onCleared() {
        super.onCleared()
        localTrackLoader.clear()
        connectionManager.stop()
    }

    fun onTrackPlayRequest(data: ChosenItem.TrackItem) {
        actionFlow.tryEmit(BrowserEvent.TogglePlayback(data.track))
    }

    fun release() {
        audioPlayer.release()
    }

    /**
     * An empty stack is left unchanged.
     */
    private fun applyLoadingState(action: BrowserAction.RetryLastOperation, stack: Stack<GarneRexState>) {
        if (!stack.isEmpty()) {
            val lastState = stack.peek()
            val updatedState = lastState.copy(loadingStatus = TrackResult.InProgress(true))
            stack.pop()
            stack.push(updatedState)
        }
    }

    /**
     * A fresh Success list gets isPlaying derived again from the top's selectedTrack, so a playing
     * track stays marked after a reload or search. Errors and InProgress are stored as given.
     */
    private fun applyTracksUpdated(action: BrowserAction.SetLoadingStatus, stack: Stack<GarneRexState>) {
        val currentState = stack.peek()
        val status = action.status
        val updatedStatus = if (status is TrackResult.Success) {
            TrackResult.Success(
                status.trackList.map { item ->
                    if (item is ChosenItem.TrackItem) {
                        item.copy(isPlaying = item.track.id == currentState.selectedTrack?.id)
                    } else {
                        item
                    }
                }
            )
        } else {
            status
        }
        val updatedState = currentState.copy(loadingStatus = updatedStatus)
        stack.pop()
        stack.push(updatedState)
    }

    private fun applyTrackUpdated(action: BrowserAction.SetSelectedTrack, stack: Stack<GarneRexState>) {
        val current = stack.peek()
        val status = when (val loadingStatus = current.loadingStatus) {
            is TrackResult.Success -> TrackResult.Success(updateTrackSelection(loadingStatus.trackList, action.track))
            is TrackResult.SuccessLoadMore -> TrackResult.SuccessLoadMore(
                updateTrackSelection(loadingStatus.trackList, action.track)
            )
            else -> loadingStatus
        }
        val track = action.track
        // A newly selected track becomes lastChosenItem. Stopping keeps the previous
        // lastChosenItem, and with no selection before or after, it is null.
        val lastChosenItem = if (track != null) {
            ChosenItem.TrackItem(track, true, true)
        } else if (current.selectedTrack != null) {
            current.lastChosenItem
        } else {
            null
        }
        val updatedState = current.copy(
            loadingStatus = status,
            selectedTrack = track,
            lastChosenItem = lastChosenItem
        )
        stack.pop()
        stack.push(updatedState)
    }

    /**
     * Only the query is stored; the load itself comes from the debounced searchFlow.
     */
    private fun applyFilter(action: BrowserAction.PerformSearch, stack: Stack<GarneRexState>) {
        val current = stack.peek()
        val updatedState = current.copy(query = action.query)
        stack.pop()
        stack.push(updatedState)
    }

    /**
     * Replaces the top with a track screen whose SuccessLoadMore status holds the list already
     * loaded, resets the query, and keeps selection and download. The next SetLoadingStatus then
     * replaces that status with the fetched page as a Success.
     */
    private fun applyTracksLoaded(action: BrowserAction.LoadMoreTracks, stack: Stack<GarneRexState>) {
        val currentState = stack.peek()
        // A status other than Success gives an empty list, and lastChosenItem then becomes null
        // through firstOrNull.
        val tracks = (action.status as? TrackResult.Success)?.trackList ?: emptyList()
        val newState = GarneRexState(
            loadingStatus = TrackResult.SuccessLoadMore(tracks),
            contentData = ContentData.TracksData(action.category),
            query = "",
            selectedTrack = currentState.selectedTrack,
            downloadedTrack = currentState.downloadedTrack,
            lastChosenItem = tracks.firstOrNull()
        )
        stack.pop()
        stack.push(newState)
    }
}
