/*
 * Predicate that matches only TitledImageView instances already measured with a positive width.
 */
package app.gallery.ui

import android.view.View
import com.fenriro.sdk.core.ui.widget.TitledImageView

internal object TitledImageMeasuredFilter : (View) -> Boolean {
    override fun invoke(view: View): Boolean =
        view is TitledImageView && view.measuredWidth > 0
}
