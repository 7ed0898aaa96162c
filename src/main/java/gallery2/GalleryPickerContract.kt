/*
 * Turns a media picker request into a gallery pager screen. createRequest wraps the caller's
 * extras in an Intent. launch parses those extras back into picker params, builds GalleryPagerArgs
 * from them and shows a GalleryPagerFragment in the host activity's galleryContainer. The external
 * flag decides whether the pager replaces the container's content or is added on top; both paths
 * use the same tag and the back stack.
 */
package gallery2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.extensions.addFragment
import app.extensions.replaceFragment
import app.gallery.ui.R
import app.gallery3.GalleryPagerFragment
import app.media2.MediaPickerContract
import app.ui.UiRequestContract
import app.ui.UiRequestContract.RequestResult
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.gallery.ui.GalleryPagerArgs
import java.lang.ref.WeakReference

class GalleryPickerContract(
  private val external: Boolean
) : UiRequestContract<List<Uri>, Fragment> {

  /**
   * Always returns RequestUi, so the work happens in launch, with the extras carried unchanged in
   * a bare Intent.
   */
  override fun createRequest(context: Context, extras: Bundle): RequestResult<List<Uri>> {
    return RequestResult.RequestUi(Intent().apply { putExtras(extras) })
  }

  override fun launch(
    hostComponent: WeakReference<Fragment>,
    intent: Intent,
    block: (List<Uri>) -> Unit
  ) {
    // With no extras on the intent, the chain stops and no fragment is shown.
    intent.extras?.let {
      MediaPickerContract.parseParams(it)
    }?.let { params ->
      val mode = params.mode
      // A params type list holding both Video and Image enables both kinds in the pager.
      val supportsVideo = params.types.contains(MediaType.Video)
      val supportsImage = params.types.contains(MediaType.Image)
      val maxCount = params.maxCount
      val minCount = params.minCount

      GalleryPagerArgs(
        supportsVideo,
        supportsImage,
        maxCount,
        minCount,
        mode
      ).let { args ->
        if (external) {
          // If the host fragment has been collected or is not attached to an activity, the request
          // is dropped without error.
          hostComponent.get()?.activity?.supportFragmentManager?.let { fragmentManager ->
            fragmentManager.replaceFragment(
              fragment = GalleryPagerFragment.newInstance(args),
              tag = "GalleryContainer",
              containerViewId = R.id.galleryContainer,
              addToBackStack = true
            )
          }
        } else {
          // Adds the pager over whatever the container already shows; popping the back stack
          // returns to it.
          hostComponent.get()?.activity?.supportFragmentManager?.let { fragmentManager ->
            fragmentManager.addFragment(
              fragment = GalleryPagerFragment.newInstance(args),
              tag = "GalleryContainer",
              containerViewId = R.id.galleryContainer,
              addToBackStack = true
            )
          }
        }
      }
    }
  }

  /**
   * Cancelling does nothing; a pager already shown stays in place.
   */
  override fun cancel(hostComponent: WeakReference<Fragment>) = Unit
}
