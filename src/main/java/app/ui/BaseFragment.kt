/*
 * Base for fragments that inflate a layout by id and react to window insets: once the view exists,
 * each insets dispatch goes first to insetsListener and then to insetsTargets.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.fragment.app.Fragment
import app.extensions.applyInsetsToViews
import app.extensions.doOnApplyWindowInsets

abstract class BaseFragment : Fragment() {

    private val defaultInsetsListener: (WindowInsets) -> Unit = {}

    /**
     * Subclasses override this getter; the default listener ignores the insets.
     */
    protected open val insetsListener: (WindowInsets) -> Unit
        get() = defaultInsetsListener

    protected open val insetsTargets: Sequence<View> = sequenceOf()

    abstract val layoutId: Int

    /**
     * Inflates with attachToRoot false, because the fragment host adds the returned view to the
     * container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.doOnApplyWindowInsets { insets ->
            insetsListener(insets)
            insetsTargets.applyInsetsToViews(insets)
        }
    }

    open fun onInsetsApplied() = Unit
}
