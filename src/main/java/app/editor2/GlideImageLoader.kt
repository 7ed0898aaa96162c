/*
 * Implements ImageLoader on top of Glide, choosing one RequestManager at construction so request
 * lifetimes follow the fragment, view or context given. Each load method builds RequestOptions
 * from its arguments, applies them to a request for the uri and delivers the result into an
 * ImageView. The exception is loadBitmap, which blocks and returns a downscaled Bitmap. Two
 * listener classes forward readiness or failure to callbacks, and they always return false so
 * Glide still sets the image or error drawable itself.
 */
package app.editor2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.media2.ImageLoader
import app.resources.DrawableRes
import app.ui.util.downscaleBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

class GlideImageLoader(
    context: Context? = null,
    view: View? = null,
    fragment: Fragment? = null
) : ImageLoader {

    /**
     * Priority is fragment, then view, then context. If all three are null, context!! throws a
     * NullPointerException. The FragmentActivity and Activity branches select different Glide.with
     * overloads.
     */
    private val requestManager: RequestManager = when {
        fragment != null -> Glide.with(fragment)
        view != null -> Glide.with(view)
        context is FragmentActivity -> Glide.with(context)
        context is Activity -> Glide.with(context)
        else -> Glide.with(context!!)
    }

    override fun loadImage(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        cornerRadiusPx: Int,
        skipCache: Boolean
    ) {
        // A circle wins over rounded corners. A radius of 0 or less falls through to the view's
        // scale type, where CENTER_INSIDE is kept and every other type becomes a center crop. With
        // optionalTransform, Glide skips the transform for resource types it cannot apply it to.
        val options = RequestOptions().apply {
            when {
                isCircle -> transforms(CenterCrop(), CircleCrop())
                cornerRadiusPx > 0 -> transforms(CenterCrop(), RoundedCorners(cornerRadiusPx))
                else -> when (view.scaleType) {
                    ImageView.ScaleType.CENTER_INSIDE -> optionalTransform(CenterInside())
                    else -> optionalTransform(CenterCrop())
                }
            }
        }

        if (errorPlaceholderRes != null) {
            options.error(errorPlaceholderRes)
        }

        if (placeholderRes != null) {
            options.placeholder(placeholderRes)
        }

        // Turns off both disk and memory caching, so the image is fetched from the uri again on
        // every call.
        if (skipCache) {
            options.diskCacheStrategy(DiskCacheStrategy.NONE)
            options.skipMemoryCache(true)
        }

        requestManager.load(uri)
            .apply(options)
            .into(view)
    }

    /**
     * Shows the loader drawable until the image arrives. With cross-fade enabled, the placeholder
     * fades out while the image fades in.
     */
    override fun loadDrawable(view: ImageView, uri: Uri, onResourceReady: ((Drawable) -> Unit)) {
        val requestOptions = RequestOptions().placeholder(DrawableRes.loader)

        val transitionOptions = DrawableTransitionOptions.withCrossFade(
            DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        )

        requestManager.load(uri)
            .apply(requestOptions)
            .transition(transitionOptions)
            .listener(ResourceReadyListener(onResourceReady))
            .into(view)
    }

    /**
     * submit().get() blocks the calling thread until decoding finishes, so this must run off the
     * main thread, where Glide refuses a blocking get. A failed load surfaces as an exception from
     * get.
     */
    override fun loadBitmap(uri: Uri, skipCache: Boolean): Bitmap {
        val requestOptions = RequestOptions()

        if (skipCache) {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
            requestOptions.skipMemoryCache(true)
        }

        val bitmap = requestManager.asBitmap().load(uri)
            .apply(requestOptions)
            .submit()
            .get()

        return bitmap.downscaleBitmap()
    }

    /**
     * Despite its name, animate only chooses a circle crop over a center crop. override decodes at
     * w by h pixels instead of the view's size.
     */
    override fun loadImageWithSize(
        view: ImageView,
        uri: Uri,
        animate: Boolean,
        w: Int,
        h: Int
    ) {
        val options = RequestOptions()
            .transform(if (animate) CircleCrop() else CenterCrop())
            .override(w, h)

        requestManager.load(uri)
            .apply(options)
            .into(view)
    }

    /**
     * thumbnail(.01f) shows a copy at 1% of full size while the full image loads. The circle or
     * center crop is applied optionally.
     */
    override fun loadThumbnail(
        view: ImageView,
        uri: Uri,
        placeholderRes: Int?,
        errorPlaceholderRes: Int?,
        isCircle: Boolean,
        onResourceReady: (Drawable) -> Unit,
        onFailed: () -> Unit
    ) {
        val options = RequestOptions().apply {
            optionalTransform(if (isCircle) CircleCrop() else CenterCrop())
        }

        if (errorPlaceholderRes != null) {
            options.error(errorPlaceholderRes)
        }

        if (placeholderRes != null) {
            options.placeholder(placeholderRes)
        }

        requestManager.load(uri)
            .apply(options)
            .thumbnail(.01f)
            .listener(ResourceOrFailureListener(onFailed, onResourceReady))
            .into(view)
    }

    /**
     * Calls back only for animated GifDrawable results, so static images never reach doOnReady.
     * Returning false lets Glide place the resource into the view as usual.
     */
    class ResourceReadyListener(private val doOnReady: (Drawable) -> Unit) :
        RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            if (resource is GifDrawable) {
                doOnReady(resource)
            }
            return false
        }

    }

    /**
     * Forwards every success or failure to the matching callback. Returning false keeps Glide's
     * own handling, including showing the error placeholder.
     */
    class ResourceOrFailureListener(
        private val onFailed: () -> Unit,
        private val onResourceReady: (Drawable) -> Unit
    ) :
        RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            onFailed()
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            onResourceReady(resource)
            return false
        }

    }

    companion object
}
