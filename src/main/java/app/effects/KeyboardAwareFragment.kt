/*
 * Infers the height of the on-screen keyboard by listening to global layout passes on the
 * activity's decor view. The listener is added in onViewCreated and removed in onDestroyView. Each
 * pass calls the global-layout hook, and it calls the height hook only when the measured height
 * differs from the last one. Subclasses override the two getters, and both do nothing by default.
 */
package app.effects

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import app.ui.BaseFragment

abstract class KeyboardAwareFragment : BaseFragment() {

    protected open fun getGlobalLayoutCallback(): () -> Unit = NoOpUnitCallback

    protected open fun getKeyboardHeightCallback(): (height: Int) -> Unit = NoOpIntCallback

    private val keyboardListener: KeyboardLayoutListener = KeyboardLayoutListener()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(keyboardListener)
    }

    override fun onDestroyView() {
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)

        super.onDestroyView()
    }

    companion object {
        private val NoOpUnitCallback: () -> Unit = { }

        private val NoOpIntCallback: (height: Int) -> Unit = { }
    }

    private inner class KeyboardLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Starts at 0, so no height callback fires until the measured height first differs from 0.
         */
        private var lastHeight: Int = 0

        private fun getVisibleKeyboardHeight(): Int {
            val v = view ?: return 0

            val visibleFrame = Rect()

            v.getWindowVisibleDisplayFrame(visibleFrame)

            // The part of the view below the visible frame, e.g. a view height of 2000 with a
            // visible bottom of 1200 gives 800.
            return v.height - visibleFrame.bottom
        }

        override fun onGlobalLayout() {
            // The getters are called on every pass, so an override can return a different lambda
            // each time.
            getGlobalLayoutCallback().invoke()

            val currentVisibleHeight = getVisibleKeyboardHeight()
            // the keyboard was either opened or closed
            if (currentVisibleHeight != lastHeight) {
                lastHeight = currentVisibleHeight
                getKeyboardHeightCallback().invoke(currentVisibleHeight)
            }
        }
    }
}
