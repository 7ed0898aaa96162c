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
import app.render.isFaceArSupported

/**
 * Picks the Face AR renderer and utility manager, or their fallbacks, based on device and license.
 */
class FaceArModule {

    val module: us.a_2 = at.b_2.b(false, ModuleDeclaration, 1, null)

    // Registers both definitions as singletons in the root scope
    private object ModuleDeclaration : Function1<us.a_2, Unit> {

        override fun invoke(module: us.a_2) {
            val kind = qs.d_2.Singleton

            val rendererDefinition = qs.a_2(
                xs.c_2.e.a(),
                MediaRenderer::class,
                null,
                PlayerProviderDefinition,
                kind,
                emptyList()
            )
            val rendererFactory = ss.d_2(rendererDefinition)
            module.f(rendererFactory)
            if (module.e()) {
                module.g(rendererFactory)
            }
            Pair(module, rendererFactory)

            val utilityDefinition = qs.a_2(
                xs.c_2.e.a(),
                EditorUtilityManager::class,
                null,
                FaceTrackerDefinition,
                kind,
                emptyList()
            )
            val utilityFactory = ss.d_2(utilityDefinition)
            module.f(utilityFactory)
            if (module.e()) {
                module.g(utilityFactory)
            }
            Pair(module, utilityFactory)
        }
    }


    private object PlayerProviderDefinition : Function2<ys.a_2, vs.a_2, MediaRenderer> {

        override fun invoke(scope: ys.a_2, parameters: vs.a_2): MediaRenderer {
            // Face AR is used only when the hardware class passes isFaceArSupported and the
            // "licenseSupportsFaceAR" flag is true. Otherwise MediaRendererImpl is used.
            val hardwareClass = scope.c<HardwareClassProvider>(HardwareClassProvider::class, null, null).hardwareClass2
            val isLicenseSupported = scope.c<Boolean>(Boolean::class, ws.b_2.b("licenseSupportsFaceAR"), null)
            return if (isFaceArSupported(hardwareClass) && isLicenseSupported) {
                // Resolving EditorUtilityManager here runs FaceTrackerDefinition, which makes the
                // same check, so both pick the Face AR side together. CachedPlayerProvider then
                // initializes that manager in its init.
                CachedPlayerProvider(
                    scope.c(MediaSizeResolver::class, null, null),
                    scope.c(ResolutionProvider::class, null, null),
                    scope.c(AspectRatioProvider::class, null, null),
                    scope.c<Int>(Int::class, ws.b_2.b("maxFacesSupported"), null),
                    scope.c(EditorUtilityManager::class, null, null)
                )
            } else {
                MediaRendererImpl(
                    scope.c(MediaSizeResolver::class, null, null),
                    scope.c(ResolutionProvider::class, null, null),
                    scope.c(AspectRatioProvider::class, null, null)
                )
            }
        }
    }


    private object FaceTrackerDefinition : Function2<ys.a_2, vs.a_2, EditorUtilityManager> {

        override fun invoke(scope: ys.a_2, parameters: vs.a_2): EditorUtilityManager {
            val hardwareClass = scope.c<HardwareClassProvider>(HardwareClassProvider::class, null, null).hardwareClass2
            val isLicenseSupported = scope.c<Boolean>(Boolean::class, ws.b_2.b("licenseSupportsFaceAR"), null)
            // Must match the check in PlayerProviderDefinition, because CachedPlayerProvider calls
            // initialize on whatever this returns.
            return if (isFaceArSupported(hardwareClass) && isLicenseSupported) {
                PlayerFactory.createFaceArProvider(
                    context = scope.c<Context>(Context::class, null, null),
                    FenriroLicenseManager.token
                )
            } else {
                // NoOpSurfaceListener is the EditorUtilityManager when Face AR is not available.
                NoOpSurfaceListener()
            }
        }
    }

}
