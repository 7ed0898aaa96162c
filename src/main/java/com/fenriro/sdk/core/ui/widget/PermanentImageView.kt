/*
 * An image view that can be frozen: while permanentState is true, calls that change its image or
 * background resource are ignored, so the content shown at that moment stays.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PermanentImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Each override below checks this flag. While it is false, every call passes through to the
     * base class.
     */
    var permanentState: Boolean = false

    override fun setBackgroundResource(resid: Int) {
        if (!permanentState) super.setBackgroundResource(resid)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        if (!permanentState) super.setImageBitmap(bm)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (!permanentState) super.setImageDrawable(drawable)
    }

    override fun setImageResource(resId: Int) {
        if (!permanentState) super.setImageResource(resId)
    }
}
