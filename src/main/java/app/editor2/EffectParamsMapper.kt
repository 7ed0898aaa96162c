/*
 * Converts editor effects into serializable parameter objects: music effects, overlay objects
 * (text, sticker, blur) and timed visual and speed effects. Text and blur objects first save their
 * bitmap through EditorApi and carry the returned path instead; when saving yields null, the list
 * conversion drops that effect. Timed effects are reduced to class name, start, duration, type and
 * URI, and toTimedParamsFromEffects leaves out some visual types before adding the speed stack.
 */
package app.editor2

import app.timeline.TimelineEffect
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.core.effects.UriEffect
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effect.timed.TimedEffect

/**
 * Maps editor effects to their serializable counterparts.
 */
object EffectParamsMapper {

    /**
     * Keeps only EditorMusicEffect entries; other timeline effects are skipped, and an empty input
     * gives an empty list.
     */
    fun toMusicParams(sourceEffects: Iterable<TimelineEffect>): List<SerializableMusicEffectParams> {

        return sourceEffects.filterIsInstance<EditorMusicEffect>()
            .map {
                // Arguments are positional, so their order must match the
                // SerializableMusicEffectParams constructor; the equalizer graph is null when no
                // equalizer effect is set.
                SerializableMusicEffectParams(
                    it.uuid,
                    it.sourceUri,
                    it.playUri,
                    it.equalizerEffect?.filterGraph,
                    it.effectDurationMs,
                    it.startOnSourceMs,
                    it.startOnTimelineMs,
                    it.volume,
                    it.timelineIndex,
                    it.sourceTitle,
                    it.sourceDurationMs,
                    it.type,
                    it.normalSpeedEffectDurationMs,
                    it.initialUri,
                    it.sourceArtist,
                    it.fadeEffect
                )
            }
    }

    /**
     * Transform timeline effect into serializable params.
     * Returns null when the effect's bitmap could not be saved or the effect kind is not handled.
     */
    fun toObjectParams(effect: FenneNor, sessionHelper: EditorApi): SerializableFenneNorParams? {
        return when (effect) {
            is FenneNor.TextEffect -> {
                // The returned file path stands in for the bitmap in the params, so the bitmap is
                // written to storage before serialization.
                sessionHelper.saveBitmapWithUuid(effect.uuid, effect.bitmap, false)
                    ?.let { filePath ->
                        SerializableFenneNorParams.Text(
                            effect.uuid,
                            effect.coordinatesParams,
                            effect.startOnTimelineMs,
                            effect.effectDurationMs,
                            effect.timelineIndex,
                            effect.creationTimestampMs,
                            filePath,
                            effect.appearanceParams
                        )
                    }
            }
            is FenneNor.StickerEffect -> {
                // Stickers need no saving; their uri, hi-res flag and hi-res URL are copied
                // directly.
                SerializableFenneNorParams.Sticker(
                    effect.uuid,
                    effect.coordinatesParams,
                    effect.startOnTimelineMs,
                    effect.effectDurationMs,
                    effect.timelineIndex,
                    effect.creationTimestampMs,
                    effect.uri,
                    effect.title,
                    effect.isHiRes,
                    effect.hiResUrl
                )
            }
            is FenneNor.BlurEffect -> {
                // Uses the Alt save with true, unlike the text effect above. A null mask path skips the
                // effect.
                sessionHelper.saveBitmapWithUuidAlt(effect.uuid, effect.maskBitmap, true)
                    ?.let { maskPath ->
                        SerializableFenneNorParams.Blur(
                            effect.uuid,
                            effect.coordinatesParams,
                            effect.startOnTimelineMs,
                            effect.effectDurationMs,
                            effect.timelineIndex,
                            effect.creationTimestampMs,
                            effect.title,
                            effect.titleIndex,
                            effect.type.toString(),
                            maskPath,
                            effect.squareSize
                        )
                    }
            }
            else -> null
        }
    }

    /**
     * mapNotNull drops effects whose conversion returned null, so the output can be shorter than
     * the input and holds no unsaved text or blur effect.
     */
    fun toObjectParamsList(sourceEffects: Iterable<FenneNor>, sessionHelper: EditorApi): List<SerializableFenneNorParams> {
        return sourceEffects.mapNotNull { effect -> toObjectParams(effect, sessionHelper) }
    }

    fun toTimedParamsList(effects: List<TimedEffect<*>>): List<SerializableTimedEffectParams> {

        // Duration is derived from the totals: a start of 1000 and an end of 3500 give 2500;
        // drawables that are not UriEffect get an empty URI string.
        return effects.map {
            // The drawable's simple class name is stored as the first field, so renaming a
            // renderable effect class changes what is saved.
            val renderableEffect = it.drawable
            SerializableTimedEffectParams(
                renderableEffect::class.java.simpleName,
                it.startTotal.toLong(),
                (it.endTotal - it.startTotal).toLong(),
                renderableEffect.type,
                if(renderableEffect is UriEffect) renderableEffect.uri.toString() else ""
            )
        }
    }

    /**
     * Transform current video effects in editor into serializable versions for preservation.
     */
    fun toTimedParamsFromEffects(effects: Effects): List<SerializableTimedEffectParams> {
        // filter out effect types that are not saved
        val filteredEffect = effects.visualStack.toList().filterNot {
            // Every drawable in visualStack must be a RenderableEffect, or the cast throws ClassCastException.
            val type = (it.drawable as RenderableEffect).type
            // Visual entries of type 0, 2 or 7 are left out; the rest keep their stack order.
            type == 7 || type == 2
                    || type == 0
        }

        // The speed effects are appended unfiltered, after the kept visual effects.
        return toTimedParamsList(filteredEffect + effects.speedStack)
    }

}
