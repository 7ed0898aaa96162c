/*
 * Builds one Koin module that binds the app's media, rendering, export, draft and editor services
 * to their implementations. Most bindings are singletons; factories build a new instance on each
 * lookup. Constructor arguments come from get() on the same container, so every requested type
 * must be bound when it is first resolved. Three entries are created eagerly when Koin starts: the
 * hardware detector, a memory-pressure listener that clears the cache registry, and a step that
 * gives the effect registry its frame decoder provider. Named qualifiers keep apart two duration
 * readers and two URI validators that share a type.
 */
package app.di

import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.core.content.getSystemService
import app.audio.decode.FFmpegLocator
import app.audio.decode.FFmpegRunner
import app.audio.decode.GifMaker
import app.audio.decode.VideoDecoderFactory
import app.effects.render.FrameDecoderProvider
import app.export4.BitmapFileStore
import app.export4.CoverSaver
import app.export4.SessionFileProvider
import app.mask.video.MaskVideoRendererFactory
import app.mask.video.RendererFactory
import app.media.CodecProfile
import app.media.MediaDurationReader
import app.media.MediaFileNameHelper
import app.di2.ImageTransformerDefinition
import app.di2.SourceProviderDefinition
import app.editor2.MediaTrack
import app.media.gallery.CacheFileProvider
import app.media.gallery.AudioPlayer
import app.media.gallery.BaseDraftManager
import app.editor2.ExoAudioPlayer
import app.media.gallery.DraftManager
import app.di3.FileStoreDefinition
import app.di3.ForwardingServiceDefinition
import app.di3.GatewayDefinition
import app.di2.GlideImageLoaderDefinition
import app.di2.ImageLoaderDefinition
import app.di2.SessionFactoryDefinition
import app.di2.ConfigProviderDefinition
import app.di2.DefaultCacheDefinition
import app.editor.AudioLoopWriter
import app.editor.AudioLooper
import app.editor.EffectsStore
import app.effects.ThemeColors
import app.editor2.EditorApi
import app.editor2.EditorSessionHelper
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media.gallery.Validatable
import app.media2.ImageLoader
import app.media.gallery.SessionDirectoryFactory
import app.media.gallery.UriHelper
import app.media.gallery.UriValidator
import app.media2.AspectRatioProvider
import app.media2.DefaultAspectRatioProvider
import app.render.CacheRegistry
import app.render.FaceArCapability
import app.render.FaceArCapabilityChecker
import app.render.HardwareClassDetector
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.PerformanceResolutionProvider
import app.render.ResolutionProvider
import com.fenriro.sdk.ve.data.VideoBackgroundType
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.media.FrameCache
import com.fenriro.sdk.ve.media.GalleryVideoValidator
import com.fenriro.sdk.ve.media.GifDecoderFactory
import com.fenriro.sdk.ve.media.ImageGalleryValidator
import com.fenriro.sdk.ve.media.LruFrameCache
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import effects.util.DurationHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import video.ExportSizeResolver
import video.effect.EffectRegistry
import watermark.BitmapProvider
import watermark.BitmapWatermarkFactory
import watermark.WatermarkFactory

/**
 * The module value is built once per holder instance, when the holder is constructed, and is not
 * rebuilt on later reads.
 */
class AppModuleHolder {
    val module: Module = module {
        single<AspectRatioProvider> {
            DefaultAspectRatioProvider()
        }

        // createdAtStart makes Koin build the detector while the container starts instead of on
        // the first get(), so detection runs during startup.
        single<HardwareClassProvider>(createdAtStart = true) {
            HardwareClassDetector()
        }

        single<ResolutionProvider> {
            PerformanceResolutionProvider(get())
        }

        single<MediaSizeResolver> {
            ExportSizeResolver(get())
        }

        // The factory returns VideoDecoderFactory without a constructor call, so every lookup
        // yields the same object even though this is a factory binding.
        factory<VideoPlayerFactory> {
            VideoDecoderFactory
        }

        single<ContentResolver> {
            get<Context>().contentResolver
        }

        single<NotificationManager> {
            // getSystemService returns a nullable value; the cast turns a missing service into an
            // exception when the binding is resolved, rather than a stored null.
            get<Context>().getSystemService<NotificationManager>() as NotificationManager
        }

        single<UriHelper> {
            UriHelper()
        }

        single<RendererFactory> {
            MaskVideoRendererFactory(get(), get())
        }

        single<BitmapProvider> {
            object : BitmapProvider {
                /**
                 * Always null, so this provider never supplies a bitmap.
                 */
                override val bitmap: Bitmap? = null
            }
        }

        single<FaceArCapability> {
            FaceArCapabilityChecker(get())
        }

        single<MediaFileNameHelper> {
            MediaFileNameHelper()
        }

        single<SessionDirectoryFactory> {
            // androidContext() works only if the container was started with an Android context;
            // otherwise Koin throws when this is first resolved.
            SessionDirectoryFactory(androidContext(), get())
        }

        // Recipes of app/di3: the draft manager, which also serves the session folders
        single<DraftManager> { FileStoreDefinition(this, it) }
        // it is the parameter holder passed to get(), forwarded with the scope to the definition
        // function; for a single, only the parameters of the first resolution shape the instance
        // that later lookups share.
        single<BaseDraftManager> { ForwardingServiceDefinition(this, it) }

        // The voice-over recorder of the music editor (recipe of app/di2)
        single<MediaTrack> { ImageTransformerDefinition(this, it) }

        // Bound in app/di2/AppModuleDefinition.kt (scrambled, stays out) to a name that exists nowhere
        factory<AudioPlayer> { ExoAudioPlayer(androidContext()) }

        // With no type argument, this is bound under the concrete type SessionFileProvider, so it
        // must be requested by that type.
        single {
            SessionFileProvider(get())
        }
        single<CacheFileProvider> { SourceProviderDefinition(this, it) }

        // Recipes of app/di2 (DiModule, AppModuleDefinition) and app/di3: what the editor session
        // (EditorApiImpl) reads, with its audio looper (its music data reader is app.di3.DiModules').
        single<AudioLoopWriter> { AudioLooper(androidContext()) }
        // As a factory, each ImageLoader lookup calls the definition again with that lookup's own
        // parameters.
        factory<ImageLoader> { GlideImageLoaderDefinition(this, it) }
        single<SessionSerializer> { ImageLoaderDefinition(this, it) }
        single<TrackStore> { GatewayDefinition(this, it) }
        single<Validatable> { SessionFactoryDefinition(this, it) }
        // the text colours (app/di2/AppModuleDefinition recipe)
        single<ThemeColors> { ConfigProviderDefinition(this, it) }
        // the timed effects the editor and the object editor share (app/di2 recipe)
        single<EffectsStore> { DefaultCacheDefinition(this, it) }
        // EditorApi (EditorSessionHelper) is bound by app.di2.DiModule.

        single<BitmapFileStore> {
            BitmapFileStore(get())
        }

        single<FFmpegRunner> {
            FFmpegRunner(androidContext())
        }

        single<FFmpegLocator> {
            FFmpegLocator(androidContext())
        }

        single<CoverSaver> {
            CoverSaver(get())
        }

        factory<GifMaker> {
            GifMaker(get())
        }

        single<CodecProfile> {
            CodecProfile.HEVC
        }

        // One shared instance, so every consumer scales video center-inside on a black background.
        single<VideoDrawParams> {
            VideoDrawParams(
                VideoScaleType.CenterInside(
                    VideoBackgroundType.Black
                )
            )
        }

        single<WatermarkFactory> {
            BitmapWatermarkFactory(get())
        }

        // Each lookup gets a fresh DurationHelper, so no state is shared between callers.
        factory<DurationHelper> {
            DurationHelper()
        }

        // Both readers are bound only under names, so within this module neither answers an
        // unqualified get<MediaDurationReader>(); callers must pass the same name.
        single<MediaDurationReader>(named("videoDurationExtractor")) {
            // Only the flag passed, true here and false below, distinguishes the two readers.
            MediaDurationReader(true)
        }

        single<MediaDurationReader>(named("audioDurationExtractor")) {
            MediaDurationReader(false)
        }

        single<UriValidator>(named("videoDataValidator")) {
            GalleryVideoValidator(get<Context>())
        }

        single<UriValidator>(named("imageDataValidator")) {
            ImageGalleryValidator(get<Context>())
        }

        // The stored instance is the context paired with the callbacks, so onClose can unregister
        // exactly the object that was registered, on the same context.
        single(named("cacheRegistryInitializer"), createdAtStart = true) {
            // Clears the cache registry when the system reports memory pressure
            val callbacks = object : ComponentCallbacks2 {
                override fun onConfigurationChanged(newConfig: Configuration) = Unit

                override fun onLowMemory() {
                }

                override fun onTrimMemory(level: Int) {
                    // TRIM_MEMORY_RUNNING_LOW is 10, so a level of 5 (RUNNING_MODERATE) keeps the
                    // caches, while 15 (RUNNING_CRITICAL), 20 (UI_HIDDEN, the app leaving the
                    // foreground) and the background levels 40 to 80 all clear them.
                    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                        CacheRegistry.clearAll()
                    }
                }
            }
            val context = androidContext()
            context.registerComponentCallbacks(callbacks)
            context to callbacks
        } onClose { pair ->
            pair?.let {
                // The pair is nullable in onClose, so let skips unregistering when no instance was
                // ever created.
                it.first.unregisterComponentCallbacks(it.second)
            }
        }

        // As a single, every user of FrameCache, including the GIF decoder factory below, shares
        // one LRU cache.
        single<FrameCache> {
            LruFrameCache()
        }

        single<FrameDecoderProvider> {
            GifDecoderFactory(
                androidContext(),
                get<FrameCache>()
            )
        }

        // Hands the frame decoder provider to the effect registry at startup
        single<Unit>(named("gifDecoderInitializer"), createdAtStart = true) {
            // The assignment returns Unit, so the bean is Unit and exists only for its side
            // effect; being created at start, it also forces the frame decoder provider and its
            // cache to be built during startup, before any effect reads the registry.
            EffectRegistry.gifDecoderProvider = get<FrameDecoderProvider>()
        }
    }
}
