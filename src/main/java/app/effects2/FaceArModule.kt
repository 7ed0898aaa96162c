package app.effects2

import android.content.Context
import app.license.FenriroLicenseManager
import app.media2.AspectRatioProvider
import app.render.EditorUtilityManager
import app.render.HardwareClassProvider
import app.render.MediaRenderer
import app.render.MediaRendererImpl
import app.render.MediaSizeResolver
import app.render.NoOpSurfaceListener
import app.render.ResolutionProvider
import app.render.supportsFaceAR
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Picks the Face AR renderer and utility manager, or their fallbacks, based on device and license.
 */
class FaceArModule {

    // Registers both definitions as singletons in the root scope
    val module: Module = module {
        // Read from the licence when the renderer is chosen (the stand-in licence refuses).
        factory(named("licenseSupportsFaceAR")) { FenriroLicenseManager.licenseInfo.supportsFaceAR }

        single<MediaRenderer> {
            // Face AR is used only when the hardware class passes supportsFaceAR and the
            // "licenseSupportsFaceAR" flag is true. Otherwise MediaRendererImpl is used.
            if (faceArAvailable()) {
                // Resolving EditorUtilityManager here runs its definition below, which makes the
                // same check, so both pick the Face AR side together. CachedPlayerProvider then
                // initializes that manager in its init.
                CachedPlayerProvider(
                    get<MediaSizeResolver>(),
                    get<ResolutionProvider>(),
                    get<AspectRatioProvider>(),
                    get<Int>(named("maxFacesSupported")),
                    get<EditorUtilityManager>()
                )
            } else {
                MediaRendererImpl(get(), get(), get())
            }
        }

        single<EditorUtilityManager> {
            // Must match the check of the MediaRenderer definition, because CachedPlayerProvider calls
            // initialize on whatever this returns.
            if (faceArAvailable()) {
                PlayerFactory.createFaceArProvider(
                    context = get<Context>(),
                    FenriroLicenseManager.token
                )
            } else {
                // NoOpSurfaceListener is the EditorUtilityManager when Face AR is not available.
                NoOpSurfaceListener()
            }
        }
    }

    private fun Scope.faceArAvailable(): Boolean =
        get<HardwareClassProvider>().getHardwareClass().supportsFaceAR() &&
            get<Boolean>(named("licenseSupportsFaceAR"))
}
