/*
 * Holds a fixed table of effects, each a numeric id mapped to a VideoEffect pairing an
 * implementing class with a string identifier, in visual (101 to 127), speed (201 to 202),
 * equalizer (301 to 307) and transition (401 to 410) groups. The licensed getters filter a group
 * by the license's postProcessingEffects id set and wrap each remaining entry in a provider built
 * with the caller's Context; transitions skip that step. The four maps merge into allEffects for
 * reverse lookups by class or class name. Factory methods build RenderableEffect instances, and
 * createVideoEffect needs gifDecoderProvider assigned first.
 */
package video.effect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.FloatQuadParams
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.effects.ve.equalizer.BaritoneEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.BaseEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EchoEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.ElfEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EqualizerEffectProvider
import com.fenriro.sdk.effects.ve.equalizer.GiantEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.SquirrelEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.VibratoEqualizerEffect
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProviderImpl
import com.fenriro.sdk.effects.ve.transitions.fade.FadeTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrolldown.ScrollDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollleft.ScrollLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollright.ScrollRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollup.ScrollUpTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipdown.WhipDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipleft.WhipLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipright.WhipRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipup.WhipUpTransitionDrawable
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.FxEffectProvider
import com.fenriro.sdk.effects.ve.visual.acid.AcidDrawable
import com.fenriro.sdk.effects.ve.visual.cathode.CathodeDrawable
import com.fenriro.sdk.effects.ve.visual.flash.FlashDrawable
import com.fenriro.sdk.effects.ve.visual.glitch.Glitch2Drawable
import com.fenriro.sdk.effects.ve.visual.glitch.Glitch3Drawable
import com.fenriro.sdk.effects.ve.visual.glitch.GlitchDrawable
import com.fenriro.sdk.effects.ve.visual.heatmap.HeatMapDrawable
import com.fenriro.sdk.effects.ve.visual.kaleidoscope.DSLRKaleidoscopeDrawable
import com.fenriro.sdk.effects.ve.visual.kaleidoscope.KaleidoscopeDrawable
import com.fenriro.sdk.effects.ve.visual.lumiere.LumiereDrawable
import com.fenriro.sdk.effects.ve.visual.pixel.PixelDynamicDrawable
import com.fenriro.sdk.effects.ve.visual.pixel.PixelStaticDrawable
import com.fenriro.sdk.effects.ve.visual.polaroid.PolaroidDrawable
import com.fenriro.sdk.effects.ve.visual.rave.RaveDrawable
import com.fenriro.sdk.effects.ve.visual.soul.SoulDrawable
import com.fenriro.sdk.effects.ve.visual.stars.StarsDrawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition1Drawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition2Drawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition3Drawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition4Drawable
import com.fenriro.sdk.effects.ve.visual.tvfoam.TVFoamDrawable
import com.fenriro.sdk.effects.ve.visual.twitch.TwitchDrawable
import com.fenriro.sdk.effects.ve.visual.vhs.DVCamDrawable
import com.fenriro.sdk.effects.ve.visual.vhs.VHS2Drawable
import com.fenriro.sdk.effects.ve.visual.vhs.VHSDrawable
import com.fenriro.sdk.effects.ve.visual.zoom.Zoom2Drawable
import com.fenriro.sdk.effects.ve.visual.zoom.ZoomDrawable

import app.android.TimeUtils
import effects.lut.LutEffect
import app.effects.render.BitmapEffect
import app.effects.render.FrameDecoderProvider
import app.effects.render.GifEffect
import app.effects.square.SquareBitmapEffect
import app.license.FenriroLicenseManager as LicenseManager

import video.effect.speed.BaseSpeedEffect
import video.effect.speed.RapidSpeedEffect
import video.effect.speed.SlowMotionSpeedEffect
import video.effect.speed.SpeedEffectProvider

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID

import kotlin.properties.Delegates

object EffectRegistry {
    @JvmStatic
    fun findIdentifierByClassName(clazz: String): String? =
            allEffects.firstNotNullOfOrNull {
                if (it.value.clazz.simpleName == clazz) {
                    it.value.resourceIdentifier
                } else {
                    null
                }
            }

    /**
     * Unlike the name lookup, this needs the exact Class object, so a subclass of a registered
     * class finds no match and yields -1L. For example FadeTransitionDrawable::class.java gives
     * 410L.
     */
    fun getEffectId(clazz: Class<*>): Long = (allEffects).firstNotNullOfOrNull {
        if (it.value.clazz == clazz) {
            it.key
        } else {
            null
        }
    } ?: -1L

    /**
     * Only keys present in ids survive, so ids from other groups are ignored. ResourceIdComparator
     * sorts by identifier, descending: "slow_motion" comes before "rapid", so with both 201 and
     * 202 licensed the slow-motion provider is first.
     */
    private fun getSpeedProviders(context: Context, ids: Set<Long>): List<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>> {
        return speedEffects
                .filter { ids.contains(it.key) }
                .values
                .sortedWith(ResourceIdComparator())
                .map { SpeedEffectProvider(context, it) }
    }

    /**
     * No sort here: providers come out in visualEffects insertion order, 101 up to 127, limited to
     * ids in the set.
     */
    private fun getVisualProviders(context: Context, ids: Set<Long>): List<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>> {
        return visualEffects
                .filter { ids.contains(it.key) }
                .values
                .map { FxEffectProvider(context, it) }
    }

    /**
     * Keeps equalizerEffects insertion order, 301 to 307, for the ids present in the set.
     */
    private fun getEqualizerProviders(context: Context, ids: Set<Long>): List<EffectInfo2<EqualizerEffect>> =
            equalizerEffects
                    .filter { ids.contains(it.key) }
                    .values
                    .map { EqualizerEffectProvider(context, it) }

    /**
     * Applies two filters in turn: the license id set, then enabledEffects matched against each
     * provider's id. The default is every visual resource identifier, so omitting it narrows only
     * by license; an empty list returns an empty list.
     */
    @JvmStatic
    fun getEnabledVisualEffects(
            context: Context,
            enabledEffects: List<String> = resourceIdentifiers
    ): List<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>> {
        val licenseInfo = LicenseManager.licenseInfo
        // All three licensed getters read this same set; because each group has its own id range,
        // each getter picks out only its own group's ids.
        val allEffectIds = licenseInfo.postProcessingEffects
        val eqFx = getVisualProviders(context, allEffectIds)
        return eqFx.filter { enabledEffects.contains(it.id) }
    }

    /**
     * Unlike the visual getter there is no enabled-name filter; the result is the licensed speed
     * effects in descending identifier order.
     */
    @JvmStatic
    fun getEnabledSpeedEffects(
            context: Context,
    ): List<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>> {
        val licenseInfo = LicenseManager.licenseInfo
        val allEffectIds = licenseInfo.postProcessingEffects
        val eqFx = getSpeedProviders(context, allEffectIds)
        return eqFx
    }

    /**
     * Returns licensed equalizer providers with no further filter.
     */
    @JvmStatic
    fun getEnabledEqualizerEffects(context: Context): List<EffectInfo2<EqualizerEffect>> {
        val licenseInfo = LicenseManager.licenseInfo
        val allEffectIds = licenseInfo.postProcessingEffects
        return getEqualizerProviders(context, allEffectIds)
    }

    /**
     * Delegates.notNull makes any read before the first assignment throw IllegalStateException, so
     * this must be set before createVideoEffect runs.
     */
    var gifDecoderProvider: FrameDecoderProvider by Delegates.notNull()

    @JvmStatic
    fun createVideoEffect(customUuid: UUID, uri: Uri, params: FloatQuadParams): RenderableEffect = GifEffect(customUuid, gifDecoderProvider, uri, params)

    /**
     * The path is used twice: handed to LutEffect and opened here to decode a Bitmap.
     * FileInputStream throws FileNotFoundException when the file cannot be opened, and use closes
     * the stream whether decoding finishes or fails. BitmapFactory.decodeStream returns null for
     * data it cannot decode, and that result is passed to LutEffect as is.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class, SecurityException::class)
    fun createFileEffect(path: String, screenSize: Size): RenderableEffect = LutEffect(path, screenSize, FileInputStream(path).use { BitmapFactory.decodeStream(it) })

    /**
     * squareSize is forwarded unchanged to SquareBitmapEffect; nothing here checks it or the
     * bitmap.
     */
    @JvmStatic
    fun createBitmapEffect(customUuid: UUID, bitmap: Bitmap, params: FloatQuadParams, squareSize: Int): RenderableEffect =
            SquareBitmapEffect(customUuid, bitmap, params, squareSize)

    /**
     * Same shape as createBitmapEffect without a square size, building a plain BitmapEffect.
     */
    @JvmStatic
    fun createImageEffect(customUuid: UUID, bitmap: Bitmap, params: FloatQuadParams): RenderableEffect =
            BitmapEffect(customUuid, bitmap, params)

    /**
     * Every transition is returned with no license check. All transitions share one length, which
     * comes from passing 500 through TimeUtils.msToSeconds and is then handed over as a Float.
     */
    fun getTransitionProviders(context: Context): List<TransitionEffectProvider<com.fenriro.sdk.core.effects.EffectInfo2>> {
        val effectLength = TimeUtils.msToSeconds(500L)
        // Providers follow transitionEffects insertion order, 401 to 410: whips, then scrolls,
        // then spin and fade.
        return transitionEffects.map { TransitionEffectProviderImpl<com.fenriro.sdk.core.effects.EffectInfo2>(context, effectLength.toFloat(), it.value) }
    }

    /**
     * Keys must stay apart from the other groups' ranges: when the maps merge into allEffects, a
     * repeated key keeps only the later group's entry. Insertion order here is the order
     * getVisualProviders and resourceIdentifiers produce.
     */
    private val visualEffects = mapOf<Long, VideoEffect<out BaseVisualEffectDrawable>>(
            101L to VideoEffect(AcidDrawable::class.java, "acid_whip"),
            102L to VideoEffect(CathodeDrawable::class.java, "cathode"),
            103L to VideoEffect(FlashDrawable::class.java, "flash"),
            104L to VideoEffect(GlitchDrawable::class.java, "glitch"),
            105L to VideoEffect(Glitch2Drawable::class.java, "glitch2"),
            106L to VideoEffect(Glitch3Drawable::class.java, "glitch3"),
            107L to VideoEffect(HeatMapDrawable::class.java, "heat_map"),
            108L to VideoEffect(DSLRKaleidoscopeDrawable::class.java, "dslr_kaleidoscope"),
            109L to VideoEffect(KaleidoscopeDrawable::class.java, "kaleidoscope"),
            110L to VideoEffect(LumiereDrawable::class.java, "lumiere"),
            111L to VideoEffect(PixelDynamicDrawable::class.java, "pixel_dynamic"),
            112L to VideoEffect(PixelStaticDrawable::class.java, "pixel_static"),
            113L to VideoEffect(PolaroidDrawable::class.java, "polaroid"),
            114L to VideoEffect(RaveDrawable::class.java, "rave"),
            115L to VideoEffect(SoulDrawable::class.java, "soul"),
            116L to VideoEffect(StarsDrawable::class.java, "stars"),
            117L to VideoEffect(Transition1Drawable::class.java, "transition1"),
            118L to VideoEffect(Transition2Drawable::class.java, "transition2"),
            119L to VideoEffect(Transition3Drawable::class.java, "transition3"),
            120L to VideoEffect(Transition4Drawable::class.java, "transition4"),
            121L to VideoEffect(TVFoamDrawable::class.java, "tv_foam"),
            122L to VideoEffect(DVCamDrawable::class.java, "dv_cam"),
            123L to VideoEffect(VHSDrawable::class.java, "vhs"),
            124L to VideoEffect(VHS2Drawable::class.java, "vhs2"),
            125L to VideoEffect(ZoomDrawable::class.java, "zoom"),
            126L to VideoEffect(Zoom2Drawable::class.java, "zoom2"),
            127L to VideoEffect(TwitchDrawable::class.java, "twitch"),
    )

    /**
     * Two speed entries; their output order comes from ResourceIdComparator, not from this
     * declaration order.
     */
    private val speedEffects = mapOf<Long, VideoEffect<out BaseSpeedEffect>>(
            201L to VideoEffect(RapidSpeedEffect::class.java, "rapid"),
            202L to VideoEffect(SlowMotionSpeedEffect::class.java, "slow_motion"),
    )

    /**
     * Equalizer entries, returned in this order by getEqualizerProviders.
     */
    private val equalizerEffects = mapOf<Long, VideoEffect<out BaseEqualizerEffect>>(
            301L to VideoEffect(BaritoneEqualizerEffect::class.java, "baritone"),
            302L to VideoEffect(EchoEqualizerEffect::class.java, "echo"),
            303L to VideoEffect(ElfEqualizerEffect::class.java, "elf"),
            304L to VideoEffect(GiantEqualizerEffect::class.java, "giant"),
            305L to VideoEffect(RobotEqualizerEffect::class.java, "robot"),
            306L to VideoEffect(SquirrelEqualizerEffect::class.java, "squirrel"),
            307L to VideoEffect(VibratoEqualizerEffect::class.java, "vibrato"),
    )

    /**
     * Transition entries; getTransitionProviders returns all of them whatever the license holds.
     */
    private val transitionEffects = mapOf<Long, VideoEffect<out BaseTransitionEffectDrawable>>(
            401L to VideoEffect(WhipUpTransitionDrawable::class.java, "whip_up"),
            402L to VideoEffect(WhipDownTransitionDrawable::class.java, "whip_down"),
            403L to VideoEffect(WhipLeftTransitionDrawable::class.java, "whip_left"),
            404L to VideoEffect(WhipRightTransitionDrawable::class.java, "whip_right"),
            405L to VideoEffect(ScrollUpTransitionDrawable::class.java, "scroll_up"),
            406L to VideoEffect(ScrollDownTransitionDrawable::class.java, "scroll_down"),
            407L to VideoEffect(ScrollLeftTransitionDrawable::class.java, "scroll_left"),
            408L to VideoEffect(ScrollRightTransitionDrawable::class.java, "scroll_right"),
            409L to VideoEffect(com.fenriro.sdk.effects.ve.transitions.spinright.SpinTransitionDrawable::class.java, "spin"),
            410L to VideoEffect(FadeTransitionDrawable::class.java, "fade"),
    )

    /**
     * Map plus keeps left-to-right insertion order, which sets the search order of both reverse
     * lookups. This line and resourceIdentifiers must stay below the four maps, since object
     * properties initialize in declaration order and a map declared later would not yet be
     * assigned here.
     */
    private val allEffects = (visualEffects + speedEffects + equalizerEffects + transitionEffects)

    /**
     * Identifiers of visual effects only, in key order; the default enabledEffects of
     * getEnabledVisualEffects.
     */
    val resourceIdentifiers: List<String> = visualEffects.values.map { it.resourceIdentifier }

    // Orders effects by resource identifier, descending.
    private class ResourceIdComparator : Comparator<VideoEffect<*>> {
        override fun compare(o1: VideoEffect<*>, o2: VideoEffect<*>): Int {
            // Negating compareTo reverses natural String order. For "slow_motion" against "rapid",
            // compareTo is positive because 's' follows 'r', so the negated result is negative and
            // slow_motion sorts first.
            return -o1.resourceIdentifier.compareTo(o2.resourceIdentifier)
        }
    }
}
