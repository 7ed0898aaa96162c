package uiutils

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Like app.extensions.replaceFragment, with the new fragment fading in over the old one (and back
 * again when the back stack is popped).
 */
fun FragmentManager.replaceWithAnimation(
    fragment: Fragment,
    tag: String,
    @IdRes containerId: Int,
    addToBackStack: Boolean = false,
    allowStateLoss: Boolean = false
) {
    beginTransaction().apply {
        setCustomAnimations(
            android.R.anim.fade_in,
            android.R.anim.fade_out,
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
        replace(containerId, fragment, tag)
        setReorderingAllowed(true)
        if (addToBackStack) {
            addToBackStack(tag)
        }
    }.apply {
        if (allowStateLoss) commitAllowingStateLoss() else commit()
    }
}
