/*
 * Predicate that matches every view that is not a TitledImageView.
 */
package app.gallery.ui

import android.view.View
import com.fenriro.sdk.core.ui.widget.TitledImageView

internal object NotTitledImageFilter : (View) -> Boolean {
    override fun invoke(view: View): Boolean = view !is TitledImageView
}
