/*
 * Styles dialog windows with a width taken as a share of the full display and a transparent,
 * title-less frame.
 */
package app.extensions

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window

fun Window.setWidthPercent(percentage: Int) {
    val percent = percentage.toFloat() / 100
    // 50 on a 1080px-wide display gives 540px; height wraps content.
    val size = Resources.getSystem().displayMetrics.widthPixels * percent
    setLayout(size.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}

fun Window.setTransparentNoTitle() {
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    requestFeature(Window.FEATURE_NO_TITLE)
}
