/*
 * Applies a text appearance style with the one-argument setter on API 23 and above and with the
 * setter that takes a context on older versions.
 */
package app.extensions

import android.os.Build
import android.widget.TextView
import androidx.annotation.StyleRes

inline fun TextView.setTextAppearanceCompat(@StyleRes resId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(resId)
    } else {
        setTextAppearance(context, resId)
    }
}
