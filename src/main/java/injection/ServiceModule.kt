/*
 * Registers the media, preview and picker dependencies into a Koin module. AppModuleHolder passes
 * this object as the declaration block, so invoke runs when that module is built. One
 * MediaStoreSource singleton serves as both MediaRepository and GalleryRepository. One
 * PreviewHandler singleton is injected into all three view models, so they share the same handler.
 * Video players and picker contracts are factories, so each request gets a fresh instance.
 */
package injection

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import app.gallery3.GalleryPagerViewModel
import app.gallery3.GalleryViewModel
import app.media.gallery.GalleryRepository
import app.media.gallery.UriValidator
import app.media2.Vibrating
import app.preview.PreviewHandler
import app.preview.PreviewViewModel
import app.ui.UiRequestContract
import gallery.GalleryProvider
import gallery2.ExoVideoPlayer
import gallery2.GalleryPickerContract
import gallery2.MediaRepository
import gallery2.MediaStoreSource
import gallery2.VideoPlayer
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object ServiceModule : (Module) -> Unit {

    override fun invoke(module: Module) {
        defineServices(module)
    }

    private fun defineServices(module: Module) {
        module.single<MediaRepository> {
            val applicationContext = get<Application>().applicationContext
            // Resolves a Long bound under the minVideoSourceDuration qualifier, and creation fails
            // if no such binding exists.
            MediaStoreSource(applicationContext, get<Long>(named("minVideoSourceDuration")))
        }
        module.single<GalleryRepository> {
            // Reuses the repository singleton instead of building a second source. The cast throws
            // ClassCastException on first resolution unless that instance also implements
            // GalleryRepository.
            get<MediaRepository>() as GalleryRepository
        }
        module.single {
            PreviewHandler()
        }
        module.viewModel {
            GalleryPagerViewModel(get<MediaRepository>(), get<PreviewHandler>())
        }
        module.viewModel {
            // The two UriValidator bindings differ only by qualifier, so swapping the names swaps
            // the image and video checks.
            GalleryViewModel(
                androidContext(),
                get<MediaRepository>(),
                get<GalleryProvider>(),
                Dispatchers.IO,
                get<UriValidator>(named("imageDataValidator")),
                get<UriValidator>(named("videoDataValidator")),
                get<Vibrating>(),
                get<PreviewHandler>()
            )
        }
        // The optional first parameter defaults to true when not supplied
        module.factory<UiRequestContract<List<Uri>, Fragment>>(named("mediaDataProvider")) { params ->
            GalleryPickerContract(params.getOrNull<Boolean>() ?: true)
        }
        // Factory, so each PreviewViewModel gets its own player instead of sharing one.
        module.factory<VideoPlayer> {
            ExoVideoPlayer(get<Context>())
        }
        module.viewModel {
            PreviewViewModel(get<VideoPlayer>(), get<PreviewHandler>())
        }
    }
}
