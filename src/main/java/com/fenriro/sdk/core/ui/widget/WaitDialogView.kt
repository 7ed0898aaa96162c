/*
 * Shows a wait overlay from the wait_dialog layout, with a blurred backdrop, an optional picture
 * and a line of text. Because it is clickable and focusable, it takes touches itself instead of
 * letting them reach the views behind it. setPicture and hideImage toggle the blur and image
 * views. Hiding the whole view with GONE drops the picture bitmap.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import app.extensions.layoutInflater
import app.media2.ImageLoader
import app.ui.R
import com.fenriro.sdk.core.ui.widget.blur.BlurView

class WaitDialogView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var imageLoader: ImageLoader

    init {
        context.layoutInflater.inflate(R.layout.wait_dialog, this)

        isClickable = true
        isFocusable = true
    }

    private fun showContent() {
        findViewById<BlurView>(R.id.waitDialogBlurView).visibility =
            View.VISIBLE
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).visibility =
            View.VISIBLE
    }

    /**
     * Keeps the blur visible but removes the image from layout, so only the blurred backdrop and
     * the text remain.
     */
    fun hideImage() {
        findViewById<BlurView>(R.id.waitDialogBlurView).visibility =
            View.VISIBLE
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).visibility =
            View.GONE
    }

    /**
     * Sets the bitmap first, then makes both the blur and the image visible.
     */
    fun setPicture(picture: Bitmap) {
        findViewById<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(picture)
        showContent()
    }

    fun setImageLoader(loader: ImageLoader) {
        imageLoader = loader
    }

    /**
     * Takes a string resource id, not raw text.
     */
    fun setText(@StringRes textId: Int) {
        findViewById<TextView>(R.id.text).setText(textId)
    }

    /**
     * Going GONE clears the bitmap so the image view no longer holds it; INVISIBLE keeps it. After
     * GONE, a new setPicture call is needed to show an image again.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility == View.GONE) {
            findViewById<AppCompatImageView>(R.id.waitDialogImageView).setImageBitmap(null)
        }
        super.setVisibility(visibility)
    }
}
