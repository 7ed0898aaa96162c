/*
 * Runs an object editor over a video timeline for text, sticker and blur effects, on top of a
 * shared timeline base model. Attaching a player sets the video ranges and then restores saved
 * effects from the session file on an IO thread. The main thread then snapshots them into
 * currentEffects, publishes the list, starts high-resolution sticker downloads and adds blur
 * overlays to the effects repository. Edits build data-class copies and send them through
 * removeEffect, so hasUnsavedChanges can compare against the snapshot by identity. saveEffects and
 * discardChanges block the caller while they reconcile the list with that snapshot, and
 * timelineCount tracks how many timeline lines exist.
 */
package fennenor.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.core.net.toFile
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.alert.AlertShower
import app.effects.square.SquareBitmapEffect as BlurEffectLayer
import app.editor.AspectRatioProvider
import app.editor.EffectsStore
import app.editor.StickerParams
import app.editor.ThumbCollectorRegistry
import app.editor.createCoordinatesParams
import effect.timed.VisualTimedEffect
import app.extensions.toLiveData
import app.media.gallery.DurationFormatter
import app.media2.Vibrating
import app.media2.AspectRatioProvider as MediaAspectRatioProvider
import effects.util.DurationHelper
import effects.util.applyTransform
import app.render.AppDispatchers
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.timeline.AspectSettingsState
import timelineui.TimelineActionItem
import app.ui.Event
import app.ui.util.drawBlurMask
import com.fenriro.sdk.core.effects.FloatQuadParams
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread.ResultVideoThumbsMeta
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.editor2.EditorError
import app.editor2.EffectParamsMapper
import app.editor2.EffectRemoteSource
import app.editor2.SessionJsonSerializer
import app.editor2.RemoteSourceException
import app.mask.video.RendererFactory
import objecteditor.ObjectEditorActions
import objecteditor.ObjectEditorConfig
import objecteditor.ObjectEditorState
import timeline.TimelineBaseViewModel
import video2.ScaleMode
import video.effect.EffectRegistry
import video2.PlayerPool as VideoPlayerPool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.max
import kotlin.math.min

internal class FenneNorEditorViewModel(
    context: Context,
    videoPlayerProvider: VideoPlayerPool,
    maskRenderFactory: RendererFactory,
    effectsRepository: EffectsStore,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: Vibrating,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: EditorApi,
    mediaResolutionProvider: ResolutionProvider,
    playerScaleType: ScaleMode,
    aspectRatioProvider: MediaAspectRatioProvider,
    thumbAspectProvider: AspectRatioProvider,
    private val editorConfig: EditorConfig,
    private val actionsProvider: ObjectEditorActions,
    private val objectEditorConfig: ObjectEditorConfig,
    private val stickerLoader: EffectRemoteSource,
    private val confirmationDialogProvider: AlertShower,
    thumbCollectorsCache: ThumbCollectorRegistry
) : TimelineBaseViewModel<FenneNor>(
    context,
    videoPlayerProvider,
    maskRenderFactory,
    effectsRepository,
    sessionHelper,
    mediaSizeResolver,
    vibrationManager,
    timelineDurationFormatter,
    mediaResolutionProvider,
    playerScaleType,
    aspectRatioProvider,
    thumbAspectProvider,
    thumbCollectorsCache
) {
    companion object;

    private val logTag = "EffectEditorViewModel"

    /**
     * Must be assigned before attachPlayer starts the restore, and before any selection or
     * insertion. restoreEffects, applyEffectSelection and findNearestTimelineIndex all read it,
     * and an unset lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var initEffectData: FenneNorData
    /**
     * Number of timeline lines, exposed as maxTimelineIndex. Restoring, adding to a full timeline
     * and duplicateEffects raise it, and computeExcessLines lowers it again.
     */
    private var timelineCount: Int = objectEditorConfig.objectInitialTimelineCount
    /**
     * Emits ObjectEditorState.Empty once after a restore that finds nothing of the requested type.
     */
    private val resultLiveData = MutableLiveData<Event<ObjectEditorState>>()
    /**
     * Turns timeline milliseconds into time bundles using the video ranges passed in by
     * attachPlayer.
     */
    private val durationHelper = DurationHelper()

    /**
     * One shared matrix that applyTransform uses for every blur overlay, so updateBlurEffect is
     * meant for the main thread only.
     */
    private val matrix = Matrix()

    var previewSize: Size = Size(0, 0)
    /**
     * Snapshot of the effect list taken right after restore. Unsaved-change checks, discarding,
     * saving and canRemoveEffect all measure against it.
     */
    private var currentEffects = emptyList<FenneNor>()

    // Re-adds the blur overlay of the effect to the effects repository
    private fun updateBlurEffect(effect: FenneNor.BlurEffect) {
        // The quad is built from the effect's position, size, scale and rotation, so the overlay
        // follows the object's on-screen placement.
        val quadParams = FloatQuadParams()
        val paramsCoordinates = effect.coordinatesParams

        quadParams.applyTransform(
            paramsCoordinates.x,
            paramsCoordinates.y,
            paramsCoordinates.width,
            paramsCoordinates.height,
            paramsCoordinates.scale,
            paramsCoordinates.rotation,
            matrix
        )
        val uuid = effect.uuid.uuid

        // Update the blur layer on top of the video
        effectsRepository.removeEffectById(uuid)
        val blurLayer = EffectRegistry.createBitmapEffect(
            uuid,
            effect.maskBitmap,
            quadParams,
            effect.squareSize
        )
        // The overlay only renders between start and start plus duration. For example, start 1000
        // with duration 2000 draws from 1000 to 3000 ms.
        effectsRepository.addEffect(
            buildTimedDrawable(blurLayer, effect.startOnTimelineMs.toInt(), effect.effectDurationMs.toInt())
        )
    }

    private fun addEffectToTimeline(effect: FenneNor) {
        // Appends the effect to the base list, then runs it through the selection rules so a new
        // blur effect also gets its selected flag.
        setEffectListInternal(effects + effect)
        applyEffectSelection(effect)
    }

    private fun createBlurMask(coordinatesParams: FenneNorCoordinatesParams, shapeType: FenneNor.BlurEffect.ShapeType): Bitmap {
        // ALPHA_8 keeps only coverage. thumbSize must be non-zero, because Bitmap.createBitmap
        // throws IllegalArgumentException for a zero width or height.
        val maskBitmap = Bitmap.createBitmap(thumbSize.width, thumbSize.height, Bitmap.Config.ALPHA_8)
        maskBitmap.drawBlurMask(coordinatesParams, shapeType)
        return maskBitmap
    }

    private fun buildTimedDrawable(drawable: RenderableEffect, fromTimeMs: Int, durationMs: Int): VisualTimedEffect {
        // Both bundles come from the ranges set in attachPlayer, so this must not be called before
        // a player is attached.
        val startTimeBundle = durationHelper.getTimeBundle(fromTimeMs)
        val endTimeBundle = durationHelper.getTimeBundle(fromTimeMs + durationMs)

        return VisualTimedEffect(
            drawable,
            startTimeBundle,
            fromTimeMs,
            endTimeBundle,
            fromTimeMs + durationMs
        )
    }

    private fun filterEffectsByType(list: List<FenneNor>, effectClass: Class<out FenneNor>): List<FenneNor> {
        // With showObjectEffectsTogether every type passes. Otherwise the class must match
        // exactly, so a subclass of effectClass is dropped.
        return if (objectEditorConfig.showObjectEffectsTogether) {
            list
        } else {
            ArrayList<FenneNor>().apply {
                list.forEach {
                    if (it.javaClass == effectClass) {
                        add(it)
                    }
                }
            }
        }
    }

    private fun getBlurEffects(): List<FenneNor.BlurEffect> {
        val result = mutableListOf<FenneNor.BlurEffect>()
        effects.forEach { effect ->
            if (effect is FenneNor.BlurEffect)
                result.add(effect)
        }
        return result
    }

    /**
     * Caps new effects at the configured default length. Example: default 3000 and video 2000
     * gives 2000. When the video duration is still 0, the default is used as is.
     */
    private fun getDefaultDurationMs(): Long {
        return if (durationMs == 0L) {
            objectEditorConfig.fenneNorDefaultDuration
        } else {
            min(durationMs, objectEditorConfig.fenneNorDefaultDuration)
        }
    }

    // Marking the sticker effect as ready when its high-resolution version is loaded
    private fun markHiResReady(effectUuid: ParcelUuid) {
        // The sticker is copied with isHiRes set and handed to removeEffect, which replaces the
        // stored instance with the copy. A uuid that is missing or belongs to another type does
        // nothing.
        findEffectByUuid(effectUuid)?.takeIf { it is FenneNor.StickerEffect }?.let {
            removeEffect((it as FenneNor.StickerEffect).copy(isHiRes = true))
        }
    }

    private suspend fun restoreEffects() {
        // File reads and bitmap decoding run on IO, while the list and LiveData updates below
        // switch back to Main.
        withContext(Dispatchers.IO) {
            val serializableEffectParams = SessionJsonSerializer.getAllEffects(sessionHelper.file)
            val restoredEffects = mutableListOf<FenneNor>()

            serializableEffectParams.forEach { obj ->
                val restoredEffect = when (obj) {
                    is SerializableFenneNorParams.Text -> {
                        val bitmapText = sessionHelper.loadBitmap(obj.uri)
                        FenneNor.TextEffect(
                            uuid = obj.uuid,
                            startOnTimelineMs = obj.startOnTimelineMs,
                            effectDurationMs = obj.effectDurationMs,
                            timelineIndex = obj.timelineIndex,
                            coordinatesParams = obj.coordinatesParams,
                            creationTimestampMs = obj.creationTimestampMs,
                            appearanceParams = obj.appearanceParams,
                            bitmap = bitmapText
                        )
                    }

                    is SerializableFenneNorParams.Sticker -> {
                        FenneNor.StickerEffect(
                            uuid = obj.uuid,
                            startOnTimelineMs = obj.startOnTimelineMs,
                            effectDurationMs = obj.effectDurationMs,
                            timelineIndex = obj.timelineIndex,
                            coordinatesParams = obj.coordinatesParams,
                            creationTimestampMs = obj.creationTimestampMs,
                            uri = obj.uri,
                            isHiRes = obj.hiRes,
                            title = obj.title,
                            hiResUrl = obj.hiResUrl
                        )
                    }

                    is SerializableFenneNorParams.Blur -> {
                        // Create a blur mask from the shape when restoring a session
                        val shapeType = when {
                            FenneNor.BlurEffect.ShapeType.isCircle(obj.shape) -> FenneNor.BlurEffect.ShapeType.CircleShape
                            FenneNor.BlurEffect.ShapeType.isRectangle(obj.shape) -> FenneNor.BlurEffect.ShapeType.RectangleShape
                            else -> null
                        }

                        shapeType?.let { shapeType ->
                            val maskBitmap = createBlurMask(obj.coordinatesParams, shapeType)
                            FenneNor.BlurEffect(
                                uuid = obj.uuid,
                                startOnTimelineMs = obj.startOnTimelineMs,
                                effectDurationMs = obj.effectDurationMs,
                                timelineIndex = obj.timelineIndex,
                                coordinatesParams = obj.coordinatesParams,
                                creationTimestampMs = obj.creationTimestampMs,
                                selected = false,
                                title = obj.title,
                                titleIndex = obj.titleIndex,
                                type = shapeType,
                                maskBitmap = maskBitmap,
                                squareSize = obj.squareSize
                            )
                        }
                    }

                    else -> null
                }

                restoredEffect?.let { effect -> restoredEffects.add(effect) }
            }

            // Only effects of the editor's type, or all of them when shown together, set the line
            // count.
            val effects = filterEffectsByType(restoredEffects, initEffectData.type)
            val maxTimelineIndex = effects.maxByOrNull { it.timelineIndex }?.timelineIndex ?: -1
            // Keeps at least the configured number of lines, or enough to reach the highest index.
            // Example: initial 3 with highest index 4 gives 5 lines. With no effects the index is
            // -1, which leaves the initial count.
            timelineCount = max(objectEditorConfig.objectInitialTimelineCount, maxTimelineIndex + 1)

            withContext(Dispatchers.Main) {
                // A requested uuid means select it once data arrives. Without one, the code checks
                // whether anything of the requested type was restored.
                initEffectData.uuid?.let { selectEffectWhenReady(it) }
                    ?: run {
                        // This counts the unfiltered restored list. Types other than text and
                        // sticker always count as empty, so Empty is emitted for them.
                        val isEffectsEmpty = when (initEffectData.type) {
                            FenneNor.TextEffect::class.java -> restoredEffects.count { it is FenneNor.TextEffect } == 0
                            FenneNor.StickerEffect::class.java -> restoredEffects.count { it is FenneNor.StickerEffect } == 0
                            else -> true
                        }
                        if (isEffectsEmpty) {
                            resultLiveData.value = Event(ObjectEditorState.Empty)
                        }
                    }

                // The snapshot is a separate copy of the list, so later changes to the working
                // list leave it untouched.
                currentEffects = restoredEffects.toList()
                setEffectListInternal(restoredEffects)

                // Load high-resolution versions of the restored stickers
                restoredEffects.filterIsInstance<FenneNor.StickerEffect>().forEach {
                    if (!it.isHiRes) {
                        loadHiResGif(it.uuid, it.uri, it.hiResUrl)
                    }
                }

                // Add the overlays of the restored blur effects
                restoredEffects.filterIsInstance<FenneNor.BlurEffect>().forEach { blurEffect ->
                    updateBlurEffect(blurEffect)
                }
            }
        }
    }

    // Selects the effect with the given uuid once the effects and thumbs are available
    private fun selectEffectWhenReady(uuid: ParcelUuid) {
        // Combines the effects and thumbnail-meta streams and fires only once the effects list is
        // non-empty and thumbnails exist. Both are needed before selecting and seeking.
        val readyData = object : MediatorLiveData<Event<Unit>>() {
            private var thumbs: ResultVideoThumbsMeta? = null
            private var effects: List<FenneNor> = emptyList()

            init {
                addSource(effectsLive) { effects ->
                    this.effects = effects
                    notifyIfReady()
                }
                addSource(metaLive) { thumbs ->
                    this.thumbs = thumbs
                    notifyIfReady()
                }
            }

            private fun notifyIfReady() {
                if (effects.isNotEmpty() && thumbs != null) {
                    value = Event(Unit)
                }
            }
        }.toLiveData()
        // The observer removes itself on the first event, so selection happens once. If effects
        // never become non-empty, it stays registered.
        readyData.observeForever(object : Observer<Event<Unit>> {
            override fun onChanged(value: Event<Unit>) {
                readyData.removeObserver(this)
                // The lookup reads the view model's effects list rather than the mediator's copy.
                // An unknown uuid is ignored without a seek.
                val effect = effects.firstOrNull { it.uuid == uuid }
                if (effect != null) {
                    applyEffectSelection(effect)
                    seekTo(effect.startOnTimelineMs.toInt(), true, false)
                }
            }
        })
    }

    private suspend fun serializeEffects(effects: List<FenneNor>) {
        // Maps the effects to serializable params and writes them into the session file, away from
        // the calling thread.
        withContext(AppDispatchers.getIoDispatcher()) {
            val file = sessionHelper.file
            val list = EffectParamsMapper.toObjectParamsList(effects, sessionHelper)
            SessionJsonSerializer.setObjectEffects(file, list)
        }
    }

    private fun releaseBlurEffectLayer(blurEffect: FenneNor.BlurEffect){
        val uuid = blurEffect.uuid.uuid
        // Only an overlay whose drawable is a square blur layer is removed. Other effects stored
        // under the same uuid are left alone.
        effectsRepository.findEffectByUuid(uuid)?.let {
            if (it.drawable is BlurEffectLayer) {
                val inst = (it.drawable as BlurEffectLayer)
                effectsRepository.removeEffect(it)
            }
        }
    }

    // Redraws the mask bitmap of a blur effect for its current coordinates
    private fun applyBlurMask(effect: FenneNor.BlurEffect) {
        // Draws straight into the existing bitmap. A data-class copy shares that bitmap with the
        // original, so the original's mask changes too.
        effect.maskBitmap.drawBlurMask(effect.coordinatesParams, effect.type)
    }

    override fun removeSelectedEffect() {
        // Does nothing when nothing is selected. Otherwise it drops the repository overlay for
        // that uuid before the base class removes the effect.
        val id = selectedEffect ?: return
        val uuid = id.uuid.uuid
        effectsRepository.removeEffectById(uuid)
        super.removeSelectedEffect()
    }

    override val currentAspect: AspectSettingsState? get() {
        // Blocks aspect settings when too little time remains after the playhead. Example:
        // duration 10000, position 9500 and minimum 1000 leave 500, which gives Empty.
        return if (durationMs - (positionLive.value ?: 0) < objectEditorConfig.fenneNorMinDurationMs) {
            AspectSettingsState.Empty
        } else {
            null
        }
    }

    fun hasUnsavedChanges(): Boolean {
        // Compares by reference, so any copy made by an edit counts as a change even if its fields
        // are equal.
        if (effects.size != currentEffects.size) return true
        effects.zip(currentEffects) { a, b ->
            if (a !== b) return true
        }
        return false
    }

    // If we canceled the effects changes, we need to revert them
    fun discardChanges() {
        runBlocking {
            // Deletes every effect added since the snapshot was taken.
            effects.minus(currentEffects).forEach {
                deleteEffect(it)
            }
            currentEffects.forEach {
                // Puts each snapshot effect back. Text effects also re-save their bitmap through
                // dropEffect.
                if (it is FenneNor.TextEffect) dropEffect(it) else removeEffect(it)
            }
        }
    }

    override val thumbKey: String
        get() = logTag

    fun getTimelineActions(effectType: Class<out FenneNor>): List<TimelineActionItem> {
        return actionsProvider.actionsFor(effectType).map { TimelineActionItem(it, true) }
    }

    fun getConfirmationDialogProvider(): AlertShower {
        return confirmationDialogProvider
    }

    override val maxTimelineIndex: Int
        get() = timelineCount

    fun getEffectsLiveData(effectType: Class<out FenneNor>) : LiveData<List<FenneNor>> {
        // Each call returns a new mapped LiveData filtered by the given type.
        return effectsLive.map { sourceList -> filterEffectsByType(sourceList, effectType) }
    }

    fun getResultLiveData(): LiveData<Event<ObjectEditorState>> = resultLiveData

    fun getMaxEffectCount(): Int = objectEditorConfig.objectMaxVisibleTimelineCount

    fun getMinDurationMs(): Long = objectEditorConfig.fenneNorMinDurationMs

    override fun attachPlayer(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        // Order matters: ranges must be in durationHelper before restore adds timed blur overlays.
        super.attachPlayer(surfaceHolder, videoRanges)
        durationHelper.setRanges(videoRanges)
        viewModelScope.launch(context = EmptyCoroutineContext) {
            restoreEffects()
        }
    }

    fun getObjectEditorConfig() = objectEditorConfig

    // Adds a timeline; optionally shifts all effects one line down
    fun duplicateEffects(addToNewTimeline: Boolean) {
        timelineCount += 1

        if (addToNewTimeline) {
            // Only sticker, text and interaction effects are copied with index plus one. Any other
            // type maps to null and is left out of the new list.
            val copyEffects = mutableListOf<FenneNor?>().apply {
                effects.forEach { effect ->
                    add(
                        when(effect) {
                            is FenneNor.StickerEffect -> {
                                effect.copy(timelineIndex = effect.timelineIndex + 1)
                            }

                            is FenneNor.TextEffect -> {
                                effect.copy(timelineIndex = effect.timelineIndex + 1)
                            }

                            is FenneNor.InteractionEffect -> {
                                effect.copy(timelineIndex = effect.timelineIndex + 1)
                            }

                            else -> {
                                null
                            }
                        }
                    )
                }
            }.filterNotNull()
            setEffectListInternal(copyEffects, true)
        }
    }

    /**
     * The uuid, if present, picks the effect to select after restore. The type picks which effects
     * are shown and counted.
     */
    data class FenneNorData(
        val uuid: ParcelUuid?,
        val type: Class<out FenneNor>
    )

    override fun clearSelectedEffect() {
        super.clearSelectedEffect()
        val effects = getBlurEffects()
        /**
         * Mutates the flags in place, then moves the blur effects to the end of a new list so the
         * base class receives a changed list.
         */
        effects.forEach { it.selected = false }
        setEffectListInternal(this.effects.minus(effects).toList().plus(effects))
    }

    // Loading a high-resolution sticker
    fun loadHiResGif(
        effectUuid: ParcelUuid,
        sourceUri: Uri,
        url: String
    ) {
        // Downloads on IO into the file behind sourceUri, which needs a file scheme because toFile
        // requires it.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                stickerLoader.downloadFile(sourceUri.toFile(), url)

                // Marking the effect as ready
                withContext(Dispatchers.Main) {
                    // The effect is marked only after the file write returns, and on Main, since
                    // it changes the effect list.
                    markHiResReady(effectUuid)
                }
            } catch (e: RemoteSourceException) {
                // Failures are only logged, and the sticker keeps isHiRes false.
                Log.w(logTag, e)
            } catch (e: EditorError) {
                // The sticker loader reports a failed download or write as an EditorError.
                Log.w(logTag, e)
            }
        }
    }

    fun applyDefaultTimelineOffset() {
        // Only vibrates, for the configured action duration.
        vibrate(objectEditorConfig.objectEditorVibrateActionDurationMs)
    }

    // Adding a sticker to the timeline
    fun addStickerEffect(params: StickerParams) {
        // A new sticker starts at the playhead, or at 0 when no position has been reported yet.
        val startTimeMs: Long = (positionLive.value ?: 0).toLong()
        // Picks a line free for the default duration, which may add a new line when all are taken.
        val timelineIndex = findNearestTimelineIndex(effects, startTimeMs, getDefaultDurationMs())

        val coordinatesParams = createCoordinatesParams(
            width = params.width,
            height = params.height,
            videoSize = thumbSize
        )

        val uuid = ParcelUuid(UUID.randomUUID())
        // The sticker bytes are written under the new uuid. A null uri means the write failed, and
        // nothing is added.
        val uri = sessionHelper.writeBufferToUri(uuid.toString(), params.buffer)
        if (uri != null) {
            addEffectToTimeline(
                FenneNor.StickerEffect(
                    uuid = uuid,
                    startOnTimelineMs = startTimeMs,
                    effectDurationMs = getDefaultDurationMs(),
                    timelineIndex = timelineIndex,
                    coordinatesParams = coordinatesParams,
                    uri = uri,
                    isHiRes = false,
                    title = params.title,
                    hiResUrl = params.hiResUrl
                )
            )
            // The timeline shows the low-resolution file at once, and the high-resolution file
            // replaces it later.
            loadHiResGif(uuid, uri, params.hiResUrl)
        }
    }

    fun addTextEffect(bitmap: Bitmap, appearanceParams: TextOnVideoAppearanceParams, originScale: Float) {
        val startTimeMs: Long = (positionLive.value ?: 0).toLong()
        // Each call reads the default duration again, which stays consistent because it depends
        // only on config and video duration.
        val timelineIndex = findNearestTimelineIndex(effects, startTimeMs, getDefaultDurationMs())
        val coordinatesParams = createCoordinatesParams(
            width = bitmap.width,
            height = bitmap.height,
            videoSize = thumbSize,
            scale = originScale,
        )
        // Create a new text effect
        var textOnVideoObject = FenneNor.TextEffect(
            uuid = ParcelUuid(UUID.randomUUID()),
            startOnTimelineMs = startTimeMs,
            effectDurationMs = getDefaultDurationMs(),
            timelineIndex = timelineIndex,
            coordinatesParams = coordinatesParams,
            appearanceParams = appearanceParams,
            bitmap = bitmap, // Store the rendered bitmap
        )
        // The effect joins the list before its bitmap is saved under its uuid.
        addEffectToTimeline(textOnVideoObject)
        // Save bitmap data
        sessionHelper.saveBitmapWithUuid(textOnVideoObject.uuid, textOnVideoObject.bitmap,true)
    }

    fun saveEffects() {
        // Blocks the calling thread while saving.
        runBlocking {
            // Deletes snapshot effects that are no longer in the working list, then writes the
            // whole current list to the session file.
            currentEffects.minus(effects).forEach {
                deleteEffect(it)
            }
            serializeEffects(effects)
        }
    }

    override fun applyEffectSelection(effect: FenneNor) {
        // Other types are selected only when all object types are shown together.
        if (objectEditorConfig.showObjectEffectsTogether || initEffectData.type == effect.javaClass) {
            selectEffect(effect)
        }
        // Exactly one blur effect, the one whose uuid matches, gets selected set true and is
        // selected, whatever the type gate above decided. All others are cleared.
        val effects = getBlurEffects().map { blurEffect ->
            if (blurEffect.uuid == effect.uuid) {
                blurEffect.selected = true
                if (blurEffect.selected) {
                    selectEffect(blurEffect)
                }
            } else {
                blurEffect.selected = false
            }
            blurEffect
        }
        // Moves the blur effects to the end of a new list so the base class sees the flag changes.
        setEffectListInternal(this.effects.minus(effects).toList().plus(effects))
    }

    override fun findNearestTimelineIndex(currentEffects: List<FenneNor>, startPositionMs: Long, minDurationMs: Long): Int {
        // Searches only the lines used by the effects that are shown.
        val index = super.findNearestTimelineIndex(
            filterEffectsByType(currentEffects, initEffectData.type),
            startPositionMs,
            minDurationMs
        )

        // If all positions are occupied, create a new line
        return if (index == null) {
            // Grows by one line and returns its index. Example: count 3 becomes 4, and the method
            // returns 3.
            timelineCount++
            maxTimelineIndex - 1
        } else {
            index
        }
    }

    /**
     * Only effects added since the snapshot may be removed. contains uses data-class equality, not
     * identity.
     */
    override fun canRemoveEffect(effect: FenneNor): Boolean = !currentEffects.contains(effect)

    fun removeEffect(effect: FenneNor): Boolean {
        // A blur effect's overlay is released before its entry is replaced, and the result of
        // replaceEffect is returned.
        if (effect is FenneNor.BlurEffect) releaseBlurEffectLayer(effect)
        return replaceEffect(effect)
    }

    fun updateEffectCoordinates(effect: FenneNor, coordinatesParams: FenneNorCoordinatesParams) {
        val effectModified = when (effect) {
            is FenneNor.BlurEffect -> {
                // The timestamp is refreshed on every move. The copy shares the original's mask
                // bitmap, which is redrawn for the new coordinates.
                val modified = effect.copy(coordinatesParams = coordinatesParams, creationTimestampMs = System.currentTimeMillis())
                // Redraw the blur mask for the new coordinates
                applyBlurMask(modified)
                modified
            }
            is FenneNor.StickerEffect -> effect.copy(coordinatesParams = coordinatesParams, creationTimestampMs = System.currentTimeMillis())
            is FenneNor.TextEffect -> effect.copy(coordinatesParams = coordinatesParams, creationTimestampMs = System.currentTimeMillis())
            else -> return
        }
        removeEffect(effectModified)
    }

    override fun buildTimeline(topOffset: Int, effects: List<FenneNor>): List<FenneNor> {
        // Shifts each kept effect up by topOffset lines. Example: index 3 with offset 1 gives 2.
        // Blur and other types are not in the result.
        return ArrayList<FenneNor>().apply {
            effects.forEach { effect ->
                val timelineIndex = effect.timelineIndex
                when (effect) {
                    is FenneNor.StickerEffect -> {
                        add(
                            effect.copy(timelineIndex = timelineIndex - topOffset)
                        )
                    }
                    is FenneNor.TextEffect -> {
                        add(
                            effect.copy(timelineIndex = timelineIndex - topOffset)
                        )
                    }
                    is FenneNor.InteractionEffect -> {
                        add(
                            effect.copy(timelineIndex = timelineIndex - topOffset)
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun computeExcessLines(effects: List<FenneNor>, withNewTimeline: Boolean): TimelineBaseViewModel.ExcessLines {
        val excessLines =
            if (timelineCount > objectEditorConfig.objectInitialTimelineCount) {
                // Empty lines above the first effect, with one fewer when a new line is being
                // kept. Example: lowest index 1 with withNewTimeline gives 0. The result never
                // goes below 0.
                val minIndex = effects.map { it.timelineIndex }.minOrNull() ?: 0
                // With no effects, maxIndex falls back to the last initial line, so only the lines
                // beyond the initial count are trimmed.
                val maxIndex = effects.map { it.timelineIndex }.maxOrNull() ?: (objectEditorConfig.objectInitialTimelineCount - 1)
                TimelineBaseViewModel.ExcessLines(
                    max(minIndex - (if (withNewTimeline) 1 else 0), 0),
                    (timelineCount - (maxIndex + 1))
                )
            } else TimelineBaseViewModel.ExcessLines(0, 0)
        // Keeps the line count in step with the trimmed lines.
        timelineCount -= excessLines.total
        return excessLines
    }

    fun dropEffect(effect: FenneNor.TextEffect) {
        // Saves the text bitmap under its uuid before replacing the entry.
        sessionHelper.saveBitmapWithUuid(effect.uuid, effect.bitmap, true)
        removeEffect(effect)
    }
}
