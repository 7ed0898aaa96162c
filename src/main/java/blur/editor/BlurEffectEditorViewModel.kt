/*
 * Backs a timeline editor for blur regions over a video, kept in one effect list with text and
 * sticker effects that the base view model owns. When a player is attached, the effects stored in
 * the session file are rebuilt on an IO dispatcher. They become the baseline for change tracking,
 * and each blur is registered in the effects repository as a timed bitmap effect. Edits go through
 * setEffectListInternal, and blur edits also re-place the matching repository entry.
 * timelineEffectCount holds the number of timeline lines: it grows when no line fits or a line is
 * inserted, and computeExcessLines shrinks it. Saving writes the current list back to the session
 * file, and discarding removes added effects from the session.
 */
package blur.editor

import android.content.Context
import android.graphics.Matrix
import android.os.ParcelUuid
import android.util.Size
import android.view.SurfaceHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.alert.AlertShower
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor.createCoordinatesParams
import app.editor2.EditorApi
import app.editor2.EffectParamsMapper
import app.editor2.SessionJsonSerializer
import app.media.gallery.DurationFormatter
import app.media2.AspectRatioProvider
import app.media2.Vibrating
import app.mask.video.RendererFactory
import app.render.AppDispatchers
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.ui.Event
import app.ui.util.createBlurMask
import app.ui.util.drawBlurMask
import blur.actions.BlurActionProvider
import com.fenriro.sdk.core.effects.FloatQuadParams
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timed.VisualTimedEffect
import effects.util.DurationHelper
import effects.util.applyTransform
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.effects.square.SquareBitmapEffect as MaskedDrawable
import objecteditor.ObjectEditorConfig
import timeline.DimenRes
import timeline.NameRes
import timeline.TimelineBaseViewModel
import timelineui.AspectRatio
import timelineui.TimelineActionItem
import video.effect.EffectRegistry
import video2.PlayerPool
import video2.ScaleMode
import java.util.UUID

/**
 * Every constructor argument except objectEditorConfig, confirmationDialogProvider and
 * actionsProvider is passed straight to TimelineBaseViewModel; objectEditorConfig supplies every
 * duration, line count and vibration length used below.
 */
internal class BlurEffectEditorViewModel(
    context: Context,
    videoPlayerProvider: PlayerPool,
    maskRenderFactory: RendererFactory,
    effectsRepository: EffectsStore,
    mediaSizeResolver: MediaSizeResolver,
    vibrationManager: Vibrating,
    timelineDurationFormatter: DurationFormatter,
    sessionHelper: EditorApi,
    mediaResolutionProvider: ResolutionProvider,
    playerScaleType: ScaleMode,
    aspectRatioProvider: AspectRatioProvider,
    thumbAspectProvider: app.editor.AspectRatioProvider,
    val objectEditorConfig: ObjectEditorConfig,
    private val confirmationDialogProvider: AlertShower,
    private val actionsProvider: BlurActionProvider,
    thumbCollectorsCache: ThumbCollectorRegistry
) : TimelineBaseViewModel<FenneNor>(
    context = context,
    videoPlayerProvider = videoPlayerProvider,
    maskRenderFactory = maskRenderFactory,
    effectsRepository = effectsRepository,
    sessionHelper = sessionHelper,
    mediaSizeResolver = mediaSizeResolver,
    vibrationManager = vibrationManager,
    timelineDurationFormatter = timelineDurationFormatter,
    mediaResolutionProvider = mediaResolutionProvider,
    playerScaleType = playerScaleType,
    aspectRatioProvider = aspectRatioProvider,
    thumbCollectorsCache = thumbCollectorsCache,
    thumbAspectProvider = thumbAspectProvider
) {

    fun getConfirmationDialogProvider(): AlertShower = confirmationDialogProvider

    /**
     * Reads objectMaxVisibleTimelineCount from the config as it stands.
     */
    val minEffectCount: Int
        get() = objectEditorConfig.objectMaxVisibleTimelineCount

    val minDurationMs: Long
        get() = objectEditorConfig.fenneNorMinDurationMs

    private val appContext: Context = context

    /**
     * Default length of a new blur, capped by the video duration. Example: with durationMs 3000
     * and a default of 5000 the result is 3000. When durationMs is 0 the cap is skipped and 5000
     * is used.
     */
    private val maxDurationMs: Long
        get() = if (durationMs != 0L) {
            minOf(durationMs, objectEditorConfig.fenneNorDefaultDuration)
        } else {
            objectEditorConfig.fenneNorDefaultDuration
        }

    /**
     * Flags the matching blur effect as selected and every other one as not selected. The list is
     * rebuilt as non-blur effects followed by the same blur instances, so blur effects always end
     * up last.
     */
    override fun applyEffectSelection(effect: FenneNor) {
        // The list is read once because the blurEffects getter filters effects again on every
        // read, and this same list is subtracted below.
        val blurEffects = this.blurEffects
        val newBlurEffects = blurEffects.map { blurEffect ->
            if (blurEffect.uuid == effect.uuid) {
                blurEffect.selected = true
                // selected was just set to true, so the matching instance is always passed to
                // selectEffect.
                if (blurEffect.selected) selectEffect(blurEffect)
            } else {
                blurEffect.selected = false
            }
            blurEffect
        }

        // Subtracting the blur entries keeps them from appearing twice when the mapped blurs are
        // appended.
        val currentEffectsWithoutBlurs = (effects - blurEffects).toMutableList()

        setEffectListInternal(currentEffectsWithoutBlurs + newBlurEffects)
    }

    /**
     * The key comes from editorTag, a fixed string, so every instance of this view model returns
     * the same key.
     */
    override val thumbKey: String get() = editorTag

    /**
     * Equals the line count, so the last valid line index is maxTimelineIndex - 1.
     */
    override val maxTimelineIndex: Int
        get() = timelineEffectCount

    override val currentAspect: AspectRatio?
        get() {
            // A missing playhead position counts as 0. Example: duration 10000, position 9500 and
            // a minimum of 1000 leave 500 ms, so DurationTooShort is returned.
            val position = positionLive.value ?: 0
            val durationLeftMs = durationMs - position

            return if (durationLeftMs < objectEditorConfig.fenneNorMinDurationMs) {
                AspectRatio.DurationTooShort
            } else {
                null
            }
        }

    /**
     * Each provided action is wrapped with true as its second argument, and the list is rebuilt on
     * every read.
     */
    val actions: List<TimelineActionItem>
        get() = actionsProvider.provide().map {
            TimelineActionItem(it, true)
        }

    /**
     * Posted by requestClose and exposed read-only through closeEvent.
     */
    private val closeEventLive: MutableLiveData<Event<Boolean>> = MutableLiveData<Event<Boolean>>()

    /**
     * Read only in restoreEffects to choose which restored blur starts selected, so it must be set
     * before the restore runs.
     */
    private var selectedUuid: ParcelUuid? = null

    private val blurEffects: List<FenneNor.BlurEffect>
        get() = effects.filterIsInstance<FenneNor.BlurEffect>()

    /**
     * Baseline set by restoreEffects. canRemoveEffect, hasChanges, discardChanges and saveEffects
     * compare against it. Until the restore finishes it is empty, so canRemoveEffect returns true
     * for every effect.
     */
    private var originalEffects: List<FenneNor> = (emptyList())

    var previewSize: Size = Size(0, 0)

    /**
     * Number of timeline lines. It starts at the configured initial count, is raised by
     * restoreEffects, findNearestTimelineIndex and addBlurEffects, and is lowered by
     * computeExcessLines.
     */
    private var timelineEffectCount: Int = objectEditorConfig.objectInitialTimelineCount

    /**
     * Turns timeline milliseconds into time bundles; its ranges are set in attachPlayer.
     */
    private val durationHelper = DurationHelper()

    /**
     * One scratch matrix is shared by applyBlurEffect and updateEffectTimeline when they map
     * coordinates to bounds.
     */
    private val matrix = Matrix()

    override fun attachPlayer(surfaceHolder: SurfaceHolder, videoRanges: List<VideoRecordRange>) {
        super.attachPlayer(surfaceHolder, videoRanges)
        // Ranges are set before the restore is launched, so the timed effects built during the
        // restore see them.
        durationHelper.setRanges(videoRanges)
        // Each attach launches a new restore in viewModelScope, and the scope cancels it when the
        // view model is cleared.
        viewModelScope.launch(EmptyCoroutineContext) {
            restoreEffects()
        }
    }

    fun setSelectedUuidValue(uuid: ParcelUuid?) {
        this.selectedUuid = uuid
    }

    /**
     * Effects loaded from the session cannot be removed; only those added since the restore can.
     */
    override fun canRemoveEffect(effect: FenneNor) = effect !in originalEffects

    override fun clearSelectedEffect() {
        super.clearSelectedEffect()

        // As in applyEffectSelection, the blur instances are moved to the end of the list after
        // their flags are cleared.
        val unselectedList = blurEffects
        unselectedList.forEach { it.selected = false }
        setEffectListInternal(
            (effects - unselectedList).toMutableList() + unselectedList
        )

    }

    /**
     * For blur effects, the repository entry's time bounds and placement are refreshed before the
     * base removal runs.
     */
    fun removeEffect(effect: FenneNor): Boolean {
        // Text and sticker effects skip the repository step and go straight to the base call.
        if (effect is FenneNor.BlurEffect) {
            updateEffectTimeline(effect)
        }
        return super.replaceEffect(effect)
    }

    override fun removeSelectedEffect() {
        // Does nothing when no effect is selected; otherwise the repository entry is dropped by
        // uuid before the base removal.
        selectedEffect?.let { selected ->
            effectsRepository.removeEffectById(selected.uuid.uuid)
            super.removeSelectedEffect()
        }
    }

    fun updateCoordinates(
        effect: FenneNor,
        coordinatesParams: FenneNorCoordinatesParams
    ) {
        // Each branch copies the effect with the new coordinates and a fresh creationTimestampMs;
        // any other subtype returns without a change.
        val updatedEffect = when (effect) {
            is FenneNor.TextEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
            }

            is FenneNor.StickerEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                )
            }

            is FenneNor.BlurEffect -> {
                effect.copy(
                    coordinatesParams = coordinatesParams,
                    creationTimestampMs = System.currentTimeMillis()
                ).also {
                    // Redraws the copy's mask bitmap from the new coordinates and shape type.
                    releaseBlurBitmap(it)
                }
            }

            else -> return
        }
        // For a blur, removeEffect first re-places the repository entry to follow the copy and
        // then calls the base replaceEffect.
        removeEffect(updatedEffect)
    }

    /**
     * The order is fixed: register in the repository, append to the list, then select. Selecting
     * after the append lets applyEffectSelection find the new blur among blurEffects and move the
     * blurs to the end.
     */
    fun addBlurEffect(shapeType: FenneNor.BlurEffect.ShapeType) {
        val newEffect = createBlurEffect(shapeType)
        applyBlurEffect(newEffect)
        setEffectListInternal(effects + newEffect)
        applyEffectSelection(newEffect)

    }

    private fun applyBlurEffect(effect: FenneNor.BlurEffect) {
        // The quad bounds are computed from position, size, scale and rotation through the shared
        // matrix.
        val bounds = FloatQuadParams()
        effect.coordinatesParams.apply {
            bounds.applyTransform(
                x,
                y,
                width,
                height,
                scale,
                rotation,
                matrix
            )
        }
        // Removing by uuid first keeps one repository entry per blur when a blur is applied again,
        // for example on a second restore.
        effectsRepository.removeEffectById(effect.uuid.uuid)
        // Start and duration are narrowed from Long to Int milliseconds for the timed effect.
        effectsRepository.addEffect(
            createTimedEffect(
                EffectRegistry.createBitmapEffect(
                    effect.uuid.uuid,
                    effect.maskBitmap, bounds, effect.squareSize
                ),
                effect.startOnTimelineMs.toInt(),
                effect.effectDurationMs.toInt()
            )
        )
    }


    override fun findNearestTimelineIndex(
        currentEffects: List<FenneNor>,
        startPositionMs: Long,
        minDurationMs: Long
    ): Int {
        // No free line fits the effect: open a new line at the bottom
        return super.findNearestTimelineIndex(currentEffects, startPositionMs, minDurationMs)
            ?: run {
                // maxTimelineIndex reads the updated count, so the new bottom line is returned.
                // Example: with 3 lines the count becomes 4 and index 3 is returned.
                timelineEffectCount++
                maxTimelineIndex - 1
            }
    }

    private fun createBlurEffect(type: FenneNor.BlurEffect.ShapeType): FenneNor.BlurEffect {
        // The blur starts at the playhead, or at 0 when no position is known yet, and lasts
        // maxDurationMs.
        val startOnTimelineMs = positionLive.value?.toLong() ?: 0L

        val blurSize = appContext.resources.getDimensionPixelSize(DimenRes.blurMaskSize)
        val (defaultWidth, defaultHeight) = blurSize to blurSize

        val currentBlurEffects = blurEffects
        // Only blur effects are passed, so lines that hold only text or sticker effects are not
        // treated as occupied. This call can add a line.
        val timelineIndex = findNearestTimelineIndex(
            currentBlurEffects,
            startOnTimelineMs,
            maxDurationMs
        )

        // One above the largest titleIndex among current blur effects, or 1 when there are none. Example:
        // values 1 and 3 give 4. Gaps are not reused.
        val titleIndex =
            (currentBlurEffects.maxOfOrNull { it.titleIndex } ?: 0) + 1
        // The title string is formatted with titleIndex.
        val title = appContext.getString(NameRes.effectTitle, titleIndex)

        val squareSize = appContext.resources.getDimensionPixelSize(DimenRes.blurSquareSize)

        val coordinatesParams = createCoordinatesParams(
            width = defaultWidth,
            height = defaultHeight,
            videoSize = thumbSize
        )

        // The mask bitmap matches thumbSize, the same size used to place the default square.
        val bitmap = createBlurMask(
            thumbSize.width,
            thumbSize.height,
            coordinatesParams,
            type
        )

        // A new blur is created already selected (the true argument) and gets a random uuid.
        return FenneNor.BlurEffect(
            ParcelUuid(UUID.randomUUID()),
            startOnTimelineMs,
            maxDurationMs,
            timelineIndex,
            coordinatesParams,
            System.currentTimeMillis(),
            true,
            title,
            titleIndex,
            type,
            bitmap,
            squareSize
        )
    }

    private suspend fun restoreEffects() {
        withContext(AppDispatchers.getIoDispatcher()) {
            // mapNotNull drops unknown entry types and blurs whose shape matches neither circle
            // nor rectangle.
            val allEffects = SessionJsonSerializer.getAllEffects(sessionHelper.file)
                .mapNotNull { serializableParams ->
                    when (serializableParams) {
                        is SerializableFenneNorParams.Text -> {
                            // Text bitmaps are loaded here, on the IO dispatcher.
                            val bitmap = sessionHelper.loadBitmap(serializableParams.uri)
                            FenneNor.TextEffect(
                                serializableParams.uuid,
                                serializableParams.startOnTimelineMs,
                                serializableParams.effectDurationMs,
                                serializableParams.timelineIndex,
                                serializableParams.coordinatesParams,
                                serializableParams.creationTimestampMs,
                                serializableParams.appearanceParams,
                                bitmap
                            )
                        }

                        is SerializableFenneNorParams.Sticker -> {
                            FenneNor.StickerEffect(
                                serializableParams.uuid,
                                serializableParams.startOnTimelineMs,
                                serializableParams.effectDurationMs,
                                serializableParams.timelineIndex,
                                serializableParams.coordinatesParams,
                                serializableParams.creationTimestampMs,
                                serializableParams.uri,
                                serializableParams.hiRes,
                                serializableParams.title,
                                serializableParams.hiResUrl
                            )
                        }

                        is SerializableFenneNorParams.Blur -> {
                            // The circle check runs first, so a shape that both checks accept
                            // becomes CircleShape.
                            val shapeType = when {
                                FenneNor.BlurEffect.ShapeType.isCircle(serializableParams.shape) -> FenneNor.BlurEffect.ShapeType.CircleShape
                                FenneNor.BlurEffect.ShapeType.isRectangle(serializableParams.shape) -> FenneNor.BlurEffect.ShapeType.RectangleShape
                                else -> null
                            }
                            shapeType?.let {
                                val bitmap = createBlurMask(
                                    thumbSize.width,
                                    thumbSize.height,
                                    serializableParams.coordinatesParams,
                                    it
                                )
                                // Restored blurs start unselected (the false argument); one of
                                // them is selected after the switch to the main dispatcher.
                                FenneNor.BlurEffect(
                                    serializableParams.uuid,
                                    serializableParams.startOnTimelineMs,
                                    serializableParams.effectDurationMs,
                                    serializableParams.timelineIndex,
                                    serializableParams.coordinatesParams,
                                    serializableParams.creationTimestampMs,
                                    false,
                                    serializableParams.title,
                                    serializableParams.titleIndex,
                                    it,
                                    bitmap,
                                    serializableParams.squareSize
                                )
                            }
                        }

                        else -> null
                    }
                }
            val blurEffects = allEffects.filterIsInstance<FenneNor.BlurEffect>()
            val lastBlurEffect = blurEffects.maxByOrNull { it.timelineIndex }
            val lastTimelineIndex = lastBlurEffect?.timelineIndex ?: -1
            // Keeps at least the configured number of lines and one past the highest blur line.
            // Example: initial 3 with a top index of 5 gives 6; with no blurs, -1 + 1 = 0, so 3 is
            // kept.
            timelineEffectCount = maxOf(objectEditorConfig.objectInitialTimelineCount, lastTimelineIndex + 1)
            // List state, selection and the repository are changed on the main dispatcher.
            withContext(AppDispatchers.getMainDispatcher()) {
                // The baseline holds the same instances as the new list, so hasChanges returns
                // false until the list changes.
                originalEffects = allEffects

                if (blurEffects.isNotEmpty()) {
                    // The blur whose uuid matches selectedUuid is chosen, or the first restored
                    // blur when none matches.
                    val selectedEffect =
                        blurEffects.find { it.uuid == selectedUuid } ?: blurEffects.first()
                    selectEffect(selectedEffect)
                    selectedEffect.selected = true
                }

                setEffectListInternal(allEffects)

                // The qualified property is filtered from the list just set, not from the local
                // list, and each of its blurs is registered in the repository.
                this@BlurEffectEditorViewModel.blurEffects.forEach {
                    applyBlurEffect(it)
                }
            }
        }
    }

    /**
     * The list is mapped to session parameters and written to the session file on the IO
     * dispatcher.
     */
    private suspend fun serializeEffects(effects: List<FenneNor>) {
        withContext(AppDispatchers.getIoDispatcher()) {
            val file = sessionHelper.file
            SessionJsonSerializer.setObjectEffects(
                dest = file,
                effects = EffectParamsMapper.toObjectParamsList(effects, sessionHelper)
            )
        }
    }

    private fun updateEffectTimeline(effect: FenneNor.BlurEffect) {
        // Nothing happens when the uuid has no repository entry or its drawable is not a
        // MaskedDrawable; the return inside the inline let exits the whole method.
        val effectToUpdate = effectsRepository.findEffectByUuid(effect.uuid.uuid)
        effectToUpdate?.let {
            if (it.drawable !is MaskedDrawable) return
            // Example: start 2000 and duration 3000 give end bounds at 5000.
            val startTime = effect.startOnTimelineMs.toInt()
            val endTime = startTime + effect.effectDurationMs.toInt()
            val startBundle = durationHelper.getTimeBundle(startTime)
            val endBundle = durationHelper.getTimeBundle(endTime)

            it.setStartBounds(startBundle, startTime)
            it.setEndBounds(endBundle, endTime)
            // The layer is placed where the moved blur now is.
            effect.coordinatesParams.run {
                (it.drawable.renderParamsProvider as FloatQuadParams).applyTransform(x, y, width, height, scale, rotation, matrix)
            }
            effectsRepository.removeEffect(it)
            (it.drawable as MaskedDrawable).refresh()
        }
    }

    private fun createTimedEffect(
        drawable: RenderableEffect, startTime: Int, duration: Int
    ): VisualTimedEffect {
        // Both bundles and raw milliseconds are passed on. Example: start 1000 with duration 4000
        // ends at 5000.
        val startTimeBundle = durationHelper.getTimeBundle(startTime)
        val endTimeBundle = durationHelper.getTimeBundle(startTime + duration)
        return VisualTimedEffect(
            drawable, startTimeBundle, startTime, endTimeBundle, startTime + duration
        )
    }

    /**
     * Draws the effect's shape into its existing mask bitmap from the current coordinates and
     * type.
     */
    private fun releaseBlurBitmap(effect: FenneNor.BlurEffect) {
        effect.maskBitmap.drawBlurMask(
            effect.coordinatesParams,
            effect.type
        )
    }

    /**
     * Each line index is lowered by topOffset, and subtypes other than text, sticker and blur are
     * dropped. Example: index 4 with offset 2 becomes 2.
     */
    override fun buildTimeline(topOffset: Int, effects: List<FenneNor>) =
        effects.mapNotNull { effect ->
            val newTimelineIndex = effect.timelineIndex.minus(topOffset)

            when (effect) {
                is FenneNor.TextEffect -> effect.copy(timelineIndex = newTimelineIndex)
                is FenneNor.StickerEffect -> effect.copy(timelineIndex = newTimelineIndex)
                is FenneNor.BlurEffect -> effect.copy(timelineIndex = newTimelineIndex)

                else -> null
            }
        }

    /**
     * Takes the smallest and largest timelineIndex as the topmost and bottommost lines, whatever
     * the list's order. This has a side effect: the line count shrinks by the total on every call.
     */
    override fun computeExcessLines(
        effects: List<FenneNor>,
        withNewTimeline: Boolean
    ): TimelineBaseViewModel.ExcessLines {
        // When the count is at or below the configured initial count, no lines are trimmed.
        val excessLines = if (maxTimelineIndex > objectEditorConfig.objectInitialTimelineCount) {
            val timelineIndexList =
                effects.map { it.timelineIndex }
            // withNewTimeline keeps one extra line free above the topmost effect; the result is
            // later clamped to 0.
            val topActiveEffectLocation = if (withNewTimeline)
                (timelineIndexList.minOrNull() ?: 0) - 1
            else
                timelineIndexList.minOrNull() ?: 0
            // With an empty list, the bottom falls back to the initial count. Example: 6 lines
            // with indices 2 and 3 and no new line give ExcessLines(2, 2).
            val bottomActiveEffectLocation = (timelineIndexList
                .maxOrNull() ?: objectEditorConfig.objectInitialTimelineCount - 1)
                .let { it + 1 }
            TimelineBaseViewModel.ExcessLines(
                topActiveEffectLocation.coerceAtLeast(0),
                maxTimelineIndex - bottomActiveEffectLocation
            )
        } else {
            TimelineBaseViewModel.ExcessLines(0, 0)
        }
        timelineEffectCount -= excessLines.total
        return excessLines
    }

    companion object

    // Effects are compared by identity, position by position
    fun hasChanges(): Boolean = effects.size != originalEffects.size ||
        effects.asSequence().zip(originalEffects.asSequence())
            .any { it.first !== it.second }

    /**
     * runBlocking blocks the caller until both loops finish.
     */
    fun discardChanges() {
        runBlocking {
            (effects - originalEffects).forEach {
                removeEffectFromSession(it)
            }

            // Each original effect passes through removeEffect, which for blurs re-places the
            // repository entry before the base replaceEffect.
            originalEffects.forEach {
                removeEffect(it)
            }
        }
    }

    val closeEvent: LiveData<Event<Boolean>>
        get() = closeEventLive

    fun requestClose() {
        // postValue can be called from any thread; the Event wraps the value for whoever observes
        // it.
        closeEventLive.postValue(Event(true))
    }

    fun addBlurEffects(shouldInsert: Boolean) {
        // A line is always added, even when nothing is shifted.
        timelineEffectCount++

        if (shouldInsert) {
            val shiftedEffects = blurEffects.map { effect ->
                val newTimelineIndex = effect.timelineIndex + 1
                effect.copy(timelineIndex = newTimelineIndex)
            }
            setEffectListInternal(shiftedEffects, addNewTimeline = true)
        }
    }

    /**
     * Only vibrates for the configured duration; the list is not changed here.
     */
    fun applyChanges() {
        vibrate(objectEditorConfig.objectEditorVibrateActionDurationMs)
    }

    fun saveEffects() {
        // Effects that were in the baseline but are no longer in the list are removed from the
        // session, and then the current list is written. The caller is blocked until both steps
        // finish.
        runBlocking {
            (originalEffects - effects).forEach {
                removeEffectFromSession(it)
            }
            serializeEffects(effects)
        }
    }


    /**
     * Returned by thumbKey.
     */
    private val editorTag: String = "BlurEditorViewModel"
}
